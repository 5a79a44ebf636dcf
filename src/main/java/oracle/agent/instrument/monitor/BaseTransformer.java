/*
 * Rewrites a class's bytes as it loads so that each chosen method calls a recorder class's static
 * enter and exit with the class and method name. transform first tests the slash-separated class
 * name against the include and exclude regexes. It then parses the bytes with Javassist and asks
 * the two subclass hooks which class and which methods to rewrite. It returns the new bytes, or
 * null to keep the class as loaded. The protected fields must be set before the first transform
 * call, and the first successful rewrite registers a single MBean.
 */
package oracle.agent.instrument.monitor;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.management.ManagementFactory;
import java.security.ProtectionDomain;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.management.ObjectName;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;

/**
 * Makes each call of a picked class's methods run through the flow recorder's enter and exit.
 */
public abstract class BaseTransformer implements ClassFileTransformer {

   private static final Logger logger = Logger.getLogger(BaseTransformer.class.getName());
   /**
    * Static, so one registration covers every transformer instance that shares this class.
    */
   private static final AtomicBoolean mbeanRegistered = new AtomicBoolean();

   /**
    * Pasted as-is into Javassist source text, so it must be a class name the compiler can resolve
    * through the pool, with static enter(String, String) and exit(String, String).
    */
   protected String  flowRecorderClass;
   /**
    * Loaded by name in registerMBean, so it needs a public no-arg constructor and a public static
    * ObjectName field named objectName.
    */
   protected String  mbeanImplClass;
   /**
    * Both patterns are used with find(), so they are unanchored: "dms/Worker" matches any internal
    * name that contains that text.
    */
   protected Pattern includePattern;
   protected Pattern excludePattern;

   protected abstract boolean shouldInterceptClass(CtClass clazz);

   protected abstract boolean shouldInterceptMethod(CtBehavior behavior, int modifiers);

   public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
         ProtectionDomain protectionDomain, byte[] classfileBuffer) {
      // A name that matches both patterns is skipped, so the exclude pattern wins; returning null
      // keeps the original bytes.
      if (!includePattern.matcher(className).find() || excludePattern.matcher(className).find())
         return null;
      try {
         // A fresh pool on each call keeps no parsed classes between loads; a null loader means
         // the bootstrap loader, which gets no extra path.
         ClassPool pool = new ClassPool(true);
         if (null != loader)
            pool.appendClassPath(new LoaderClassPath(loader));
         // Parses the buffer the JVM passed rather than looking the class up by name, so these
         // exact bytes are what get rewritten.
         CtClass clazz = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
         if (!shouldInterceptClass(clazz))
            return null;
         // Declared methods only: constructors and static initializers are never rewritten.
         for (CtMethod method : clazz.getDeclaredMethods()) {
            if (!shouldInterceptMethod(method, method.getModifiers()))
               continue;
            // For example.Checkout.total this gives ("example.Checkout", "total"); getName returns
            // the dotted name, and the trailing semicolon ends the inserted statement.
            String args = "(\"" + clazz.getName() + "\", \"" + method.getName() + "\");";
            method.insertBefore(flowRecorderClass + ".enter" + args);
            // As a finally block, so exit also runs when the method throws.
            method.insertAfter(flowRecorderClass + ".exit" + args, true);
         }
         byte[] bytecode = clazz.toBytecode();
         // Runs only after the bytecode is built; registerMBean catches its own errors, so a
         // failed registration never loses the rewritten class.
         registerMBean();
         return bytecode;
      } catch (Exception e) {
         logger.log(Level.SEVERE, "Failed to instrument " + className, e);
         return null;
      }
   }

   // Not at agent start: a server sets up its MBean server after that.
   private void registerMBean() {
      // Only the first caller gets past this, even with several threads loading classes; a failed
      // registration is not tried again.
      if (!mbeanRegistered.compareAndSet(false, true))
         return;
      try {
         Class<?> impl = Class.forName(mbeanImplClass);
         ManagementFactory.getPlatformMBeanServer().registerMBean(impl.getDeclaredConstructor().newInstance(),
               (ObjectName) impl.getField("objectName").get(null));
      } catch (Exception e) {
         logger.log(Level.SEVERE, "Failed to register MBean " + mbeanImplClass, e);
      }
   }
}
