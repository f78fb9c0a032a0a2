/*
 * Stand-in for the application server's logging API: only the members this project calls,
 * handing on to java.util.logging.
 */
package org.jboss.logging;

import java.util.logging.Level;

public class Logger
{
   private final java.util.logging.Logger log;

   private Logger(java.util.logging.Logger log)
   {
      this.log = log;
   }

   public static Logger getLogger(Class clazz)
   {
      return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
   }

   public void info(Object message)
   {
      log.info(String.valueOf(message));
   }

   public void warn(Object message)
   {
      log.warning(String.valueOf(message));
   }

   public void warn(Object message, Throwable t)
   {
      log.log(Level.WARNING, String.valueOf(message), t);
   }
}
