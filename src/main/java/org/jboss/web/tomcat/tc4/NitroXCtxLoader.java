/*
 * Lets a web application's WAR directory name extra classpath entries in a .#jbossclasspath file
 * and pushes each entry into two class loaders held by the given loader. setWarURL first passes
 * the URL to the loader's own nitrox_setWarURL. It then looks up, through reflection, the loader's
 * delegate and ctxLoader objects and a URL-adding method on each. Finally it feeds every line of
 * the file to whichever of those lookups succeeded. The static initializer sets the shared logger
 * that setWarURL uses for every failure it reports.
 */
package org.jboss.web.tomcat.tc4;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import org.jboss.logging.Logger;

public class NitroXCtxLoader
{
   protected static Logger log_; 

   /**
    * nitroXCtxLoaderClass holds this class and urlClass holds java.net.URL; both are filled on
    * first use.
    */
   static Class nitroXCtxLoaderClass;
   static Class urlClass;
   /**
    * The argument must be a WebCtxLoader, or the cast below throws before anything else happens;
    * the two reflective lookups fail independently, so one target can still receive URLs when the
    * other is unavailable.
    */
   public static void setWarURL(Object o, URL u)
               throws MalformedURLException
   {
      WebCtxLoader catalinaloader = (WebCtxLoader)o;

      //Set the war URL as in Tomcat's loader
      catalinaloader.nitrox_setWarURL(u);

      //Now proceed with the nitro-x specific stuff...
      Object delegate = null;
      Method addurl = null;
      try
      {
         // getDeclaredField sees only fields declared on o's runtime class itself; any failure
         // here, including the NoClassDefFoundError below, is caught and logged, leaving addurl
         // null so the delegate is skipped for every line.
         Field fdelegate = o.getClass().getDeclaredField("delegate");
         delegate = fdelegate.get(catalinaloader);
         Class k = delegate.getClass();
         // Lazily resolve and cache java.net.URL
         if(urlClass == null)
         {
            try
            {
               urlClass = Class.forName("java.net.URL");
            }
            catch(ClassNotFoundException e)
            {
               throw new NoClassDefFoundError(e.getMessage());
            }
         }
         // getMethod also finds a public addURL inherited from a superclass of the delegate.
         addurl = k.getMethod("addURL",new Class[] {urlClass});
      }
      catch(Throwable t)
      {
         log_.warn(t);
      }

      Object internalloader = null;
      Method addurlinternal = null;
      try
      {
         Field fctxloader = o.getClass().getDeclaredField("ctxLoader"); 
         internalloader = fctxloader.get(o);
         Class cls = internalloader.getClass();
         if(urlClass == null)
         {
            try
            {
               urlClass = Class.forName("java.net.URL");
            }
            catch(ClassNotFoundException e)
            {
               throw new NoClassDefFoundError(e.getMessage());
            }
         }
         // Unlike getMethod above, getDeclaredMethod finds only a method declared directly on the
         // context loader's class; a miss is logged at info and just disables this target.
         addurlinternal = cls.getDeclaredMethod("addURLInternal", new Class[] {urlClass});
      }
      catch(Throwable t)
      {
         log_.info(t); 
      }

      //Look for the special file
      BufferedReader in = null;
      try
      {
         // When the file is absent, both lookups above have already run and the method returns
         // without touching either loader.
         File config = new File(u.getPath(), ".#jbossclasspath"); 
         if(!config.isFile()) return; //Traditional war file, we're done
         in = new BufferedReader(new FileReader(config));
         String line;
         while( (line = in.readLine()) != null )
         {
            log_.info("Adding " + line + " to the application classpath");
            if(addurl!=null && delegate!=null)
            {
               try
               {
                  // A fresh URL is built for each target, so a line with no protocol such as
                  // "lib/a.jar" is logged once per target and the loop goes on to the next line.
                  addurl.invoke(delegate, new Object[] {new URL(line)});
               }
               catch(Exception e)
               {
                  log_.warn(e.getMessage());
               }
            }
            if(addurlinternal!=null && internalloader!=null)
            {
               try
               {
                  addurlinternal.invoke(internalloader, new Object[] {new URL(line)});
               }
               catch(Exception e)
               {
                  log_.warn(e.getMessage());
               }
            }
         }
      }
      catch(IOException e)
      {
         // A read error stops the loop, and URLs added from earlier lines stay on the loaders.
         log_.warn("Error when processing .#jbossclasspath", e);
      }
      finally
      {
         try
         {
            if(in != null)
               in.close();
         }
         catch(IOException e) {}
      }
   }

   public NitroXCtxLoader()
   {
   }

   static 
   {
      if(nitroXCtxLoaderClass == null)
      {
         try
         {
            nitroXCtxLoaderClass = Class.forName("org.jboss.web.tomcat.tc4.NitroXCtxLoader"); 
         }
         catch (java.lang.ClassNotFoundException ex)
         {
            throw new NoClassDefFoundError(ex.getMessage());
         }
      }
      NitroXCtxLoader.log_ = Logger.getLogger(nitroXCtxLoaderClass);
   }
}
