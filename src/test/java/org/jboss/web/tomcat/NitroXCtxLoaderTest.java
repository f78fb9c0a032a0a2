package org.jboss.web.tomcat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import server.DeploymentClassLoader;

/**
 * Runs each job through NitroXCtxLoader.setWarURL on a real WebCtxLoader, once for tc4 and once
 * for tc5.
 */
@RunWith(Parameterized.class)
public class NitroXCtxLoaderTest
{
   interface SetWarURL
   {
      void setWarURL(Object loader, URL warURL) throws Exception;
   }

   @Parameters(name = "{0}")
   public static Object[][] packages()
   {
      return new Object[][] {
         {"tc4", (Function<ClassLoader, Object>) org.jboss.web.tomcat.tc4.WebCtxLoader::new,
          (SetWarURL) org.jboss.web.tomcat.tc4.NitroXCtxLoader::setWarURL},
         {"tc5", (Function<ClassLoader, Object>) org.jboss.web.tomcat.tc5.WebCtxLoader::new,
          (SetWarURL) org.jboss.web.tomcat.tc5.NitroXCtxLoader::setWarURL}};
   }

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private final Function<ClassLoader, Object> newLoader;
   private final SetWarURL setWarURL;
   private final DeploymentClassLoader server = new DeploymentClassLoader(getClass().getClassLoader());
   private File war;
   private URL classes, jar, first, second;

   public NitroXCtxLoaderTest(String name, Function<ClassLoader, Object> newLoader, SetWarURL setWarURL)
   {
      this.newLoader = newLoader;
      this.setWarURL = setWarURL;
   }

   @Before
   public void unpackedWar() throws Exception
   {
      war = tmp.newFolder("app.war");
      new File(war, "WEB-INF/classes").mkdirs();
      classes = new File(war, "WEB-INF/classes").toURI().toURL();
      new File(war, "WEB-INF/lib").mkdirs();
      File jarFile = new File(war, "WEB-INF/lib/util.jar");
      jarFile.createNewFile();
      jar = jarFile.toURI().toURL();
      first = tmp.newFolder("shared").toURI().toURL();
      second = new URL("file:/opt/lib/common.jar");
      Files.writeString(new File(war, ".#jbossclasspath").toPath(),
         first + "\nnot a url\n" + second + "\n");
   }

   /** Deploys the war through setWarURL and returns the web application's class path. */
   private URL[] deploy(ClassLoader delegate, URL warURL) throws Exception
   {
      Object loader = newLoader.apply(delegate);
      setWarURL.setWarURL(loader, warURL);
      return ((URLClassLoader) loader.getClass().getMethod("getClassLoader").invoke(loader)).getURLs();
   }

   @Test
   public void unpackedWarExtendsBothClassPaths() throws Exception
   {
      URL[] web = deploy(server, war.toURI().toURL());
      assertArrayEquals(new URL[] {first, second}, server.getURLs());
      assertArrayEquals(new URL[] {classes, jar, first, second}, web);
   }

   @Test
   public void errorPaths() throws Exception
   {
      // A packed war is a file: no classpath file is read and no entries are added.
      File packed = tmp.newFile("app2.war");
      assertEquals(0, deploy(server, packed.toURI().toURL()).length);
      assertEquals(0, server.getURLs().length);

      // An argument that is not this package's WebCtxLoader is refused before anything is set.
      assertThrows(ClassCastException.class, () -> setWarURL.setWarURL(server, war.toURI().toURL()));
      assertEquals(0, server.getURLs().length);

      // A delegate without a public addURL is skipped; the context loader still gets every entry.
      URLClassLoader plain = new URLClassLoader(new URL[0], getClass().getClassLoader());
      assertArrayEquals(new URL[] {classes, jar, first, second}, deploy(plain, war.toURI().toURL()));
      assertEquals(0, plain.getURLs().length);
   }
}
