// Does the application server's part for tc4 and then tc5: makes a deployment class loader and a
// WebCtxLoader around it, sets the war URL, and prints both class paths.
// Run after the build: java -cp target/classes example/DeployWar.java <war-dir-or-file>
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import server.DeploymentClassLoader;

public class DeployWar
{
   public static void main(String[] args) throws Exception
   {
      URL war = new File(args[0]).toURI().toURL();

      DeploymentClassLoader server = new DeploymentClassLoader(DeployWar.class.getClassLoader());
      org.jboss.web.tomcat.tc4.WebCtxLoader tc4 = new org.jboss.web.tomcat.tc4.WebCtxLoader(server);
      org.jboss.web.tomcat.tc4.NitroXCtxLoader.setWarURL(tc4, war);
      print("tc4", server, tc4.getClassLoader());

      server = new DeploymentClassLoader(DeployWar.class.getClassLoader());
      org.jboss.web.tomcat.tc5.WebCtxLoader tc5 = new org.jboss.web.tomcat.tc5.WebCtxLoader(server);
      org.jboss.web.tomcat.tc5.NitroXCtxLoader.setWarURL(tc5, war);
      print("tc5", server, tc5.getClassLoader());
   }

   static void print(String name, URLClassLoader server, URLClassLoader web)
   {
      System.out.println(name + " delegate:        " + Arrays.toString(server.getURLs()));
      System.out.println(name + " web application: " + Arrays.toString(web.getURLs()));
   }
}
