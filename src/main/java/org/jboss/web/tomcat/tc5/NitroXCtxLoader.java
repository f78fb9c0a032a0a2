/*
 * Reads classpath entries from a .#jbossclasspath file in a WAR directory and adds them to two
 * class loaders reached through reflection on the given loader object. The static initializer must
 * run first because it sets the logger that every later step writes to. Within setWarURL the order
 * is fixed: the war URL is set, the delegate's addURL and the context loader's addURLInternal are
 * resolved, and only then is the file read.
 */
package org.jboss.web.tomcat.tc5;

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
    * Both fields are shared by every call; urlClass is filled by whichever lookup in setWarURL
    * runs first and reused afterwards.
    */
   static Class nitroXCtxLoaderClass;
   static Class urlClass;

   /**
    * Sets the war URL on the given loader, then processes
    * $warRoot/.#jbossclasspath and adds each URL listed there to the
    * delegate class loader and to the internal context loader.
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
         // Only a delegate field declared on o's own runtime class is found; any failure in this
         // block is logged at warn and leaves addurl null.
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
         // This check repeats the one above so that urlClass is resolved even when the delegate
         // lookup failed before reaching it.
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
         // The method must be declared on the context loader's exact class, since inherited
         // methods are not searched; if it is missing, only an info message is logged.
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
         File config = new File(u.getPath(), ".#jbossclasspath"); 
         // The file is resolved against the URL's path component, so a war URL whose path is a
         // directory containing the file is the only case that continues.
         if(!config.isFile()) return; //Traditional war file, we're done
         in = new BufferedReader(new FileReader(config));
         String line;
         // Entries are applied in file order; with lines "file:/lib/a.jar" then "file:/lib/b.jar",
         // a.jar reaches the delegate and then the context loader before b.jar is read.
         while( (line = in.readLine()) != null )
         {
            log_.info("Adding " + line + " to the application classpath");
            if(addurl!=null && delegate!=null)
            {
               try
               {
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
                  // Each invocation has its own catch, so a bad line or a failing loader call is
                  // logged and never stops the remaining lines.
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
         // Reaching here ends processing early; the finally block still closes the reader and
         // ignores a failure to close.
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

   /**
    * Runs once when the class loads, before any call to setWarURL, so log_ is never null inside
    * that method.
    */
   static 
   {
      if(nitroXCtxLoaderClass == null)
      {
         try
         {
            nitroXCtxLoaderClass = Class.forName("org.jboss.web.tomcat.tc5.NitroXCtxLoader"); 
         }
         catch (java.lang.ClassNotFoundException ex)
         {
            throw new NoClassDefFoundError(ex.getMessage());
         }
      }
      NitroXCtxLoader.log_ = Logger.getLogger(nitroXCtxLoaderClass);
   }
}
