/*
 * Picks the classes and methods that get instrumented with FlowRecorder calls, using regular
 * expressions on slash-separated class names. The constructor compiles both patterns into
 * inherited fields, hands the base class the recorder and MBean class names, and copies the
 * pattern text to AgentMBeanImpl for reporting over JMX.
 */
package oracle.agent.instrument.monitor.dms;

import java.util.regex.Pattern;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.Modifier;

import oracle.agent.instrument.monitor.BaseTransformer;

public class Transformer extends BaseTransformer {

   /**
    * Matches names under oracle/iam/ except the listed subpackages and names ending in EJB or
    * Delegate, under com/thortech/ except the listed subpackages, and under Thor/API/ except
    * Operations.
    */
   private String includePath = "" + 
         "(?:(?:oracle/iam/)(?!(?:platform/utils/logging|platform/config|management|platform/mbeans|platform/utils/config|ui/customization/cc|ui/platform/utils/log/|platform/tx/|wsschema/model/)).*$(?<!(EJB|Delegate)))|" + 
         "(?:(?:com/thortech/)(?!xl/ejb/interfaces/|xl/dataobj/|xl/ejb/databeansimpl/).*)|" + 
         "(?:^Thor/API/(?!Operations).*)";

   /**
    * Drops names containing an underscore or $ and the vo, jaxb and exception packages, and keeps
    * the agent from instrumenting Transformer and FlowRecorder.
    */
   private String excludePath = "" + 
         "(?:" + ".*_.*$" + ")|" + 
         "(?:" + ".*/vo/.*" + ")|" + 
         "(?:" + ".*/jaxb/.*" + ")|" + 
         "(?:" + ".*/exception/.*" + ")|" + 
         "(?:" + ".*\\$.*" + ")|" + 
         "(?:" + Transformer.class.getName().replace(".", "/") + ")|" + 
         "(?:" + FlowRecorder.class.getName().replace(".", "/") + ")";

   public Transformer(String includeParam) {
      super();
      // A null or blank argument keeps the default include pattern; the exclude pattern has no
      // override.
      if (null != includeParam && !"".equals(includeParam.trim()))
         includePath = includeParam;
      AgentMBeanImpl.includePattern = includePath;
      AgentMBeanImpl.excludePattern = excludePath;
      flowRecorderClass = FlowRecorder.class.getName();
      mbeanImplClass = AgentMBeanImpl.class.getName();
      includePattern = Pattern.compile(includePath);
      excludePattern = Pattern.compile(excludePath);
   }

   protected boolean shouldInterceptClass(CtClass clazz) {
      // Interfaces and enums are skipped.
      return !clazz.isInterface() && !clazz.isEnum();
   }

   protected boolean shouldInterceptMethod(CtBehavior behavior, int modifiers) {
      // Only public methods with a body qualify; constructors, static initializers and names
      // containing $ are left out.
      return Modifier.isPublic(modifiers) && !behavior.isEmpty() && !Modifier.isAbstract(modifiers)
            && !Modifier.isNative(modifiers) && !behavior.getName().equals("<clinit>")
            && !behavior.getName().equals("<init>") && !behavior.getName().contains("$");
   }
}
