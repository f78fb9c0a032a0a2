/*
 * Stand-in for the application server's class loader for a deployment: a URLClassLoader whose
 * addURL(URL) is public, as the server's is, so that more URLs can join its class path.
 */
package server;

import java.net.URL;
import java.net.URLClassLoader;

public class DeploymentClassLoader extends URLClassLoader
{
   public DeploymentClassLoader(ClassLoader parent)
   {
      super(new URL[0], parent);
   }

   public void addURL(URL url)
   {
      super.addURL(url);
   }
}
