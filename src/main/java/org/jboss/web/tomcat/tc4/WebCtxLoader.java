package org.jboss.web.tomcat.tc4;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

/**
 * The web application's loader: it keeps the server's class loader for the deployment as its
 * delegate and builds the web application's own class loader, ctxLoader, from the war.
 * NitroXCtxLoader reads both fields by reflection, so they are declared here and not private.
 */
public class WebCtxLoader
{
   protected ClassLoader delegate;
   protected CtxClassLoader ctxLoader;
   protected URL warURL;

   public WebCtxLoader(ClassLoader delegate)
   {
      this.delegate = delegate;
      this.ctxLoader = new CtxClassLoader(delegate);
   }

   /**
    * Records the war URL and, for an unpacked war, adds its WEB-INF/classes/ and each
    * WEB-INF/lib/*.jar to the web application's class loader.
    */
   public void nitrox_setWarURL(URL warURL)
               throws MalformedURLException
   {
      this.warURL = warURL;
      File war = new File(warURL.getPath());
      if(!war.isDirectory()) return;
      File classes = new File(war, "WEB-INF/classes");
      if(classes.isDirectory())
         ctxLoader.addURLInternal(classes.toURI().toURL());
      File[] jars = new File(war, "WEB-INF/lib").listFiles((dir, name) -> name.endsWith(".jar"));
      if(jars == null) return;
      Arrays.sort(jars);
      for(File jar : jars)
         ctxLoader.addURLInternal(jar.toURI().toURL());
   }

   public URLClassLoader getClassLoader()
   {
      return ctxLoader;
   }

   /**
    * The web application's class loader; NitroXCtxLoader finds addURLInternal on this exact class.
    */
   static class CtxClassLoader extends URLClassLoader
   {
      CtxClassLoader(ClassLoader parent)
      {
         super(new URL[0], parent);
      }

      void addURLInternal(URL url)
      {
         addURL(url);
      }
   }
}
