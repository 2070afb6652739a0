/*
 * Answers remote queries about the instance's modules. The module list is captured once in the
 * constructor from the module manager's TreeMap, so entries follow key order and modules added
 * later are not listed. A String call is taken as a module name and gets that module's public
 * method signatures; any other call gets the whole list. Signatures are built by reflection on
 * first request and cached per module name.
 */
package palio.services.modules;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import palio.Instance;
import palio.PalioException;
import palio.modules.core.Module;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

public class PalioModulesServiceAgent implements ServiceAgent
{
  private final Instance instance;

  private final PalioModuleEntry[] modules;

  /**
   * Maps a module name to its sorted PalioFunctionEntry array; entries are never removed.
   */
  private final Map functions = Collections.synchronizedMap(new HashMap());


  public PalioModulesServiceAgent(Instance instance)
  {
    this.instance = instance;

    final TreeMap modules = instance.getModuleManager().getModules();
    this.modules = new PalioModuleEntry[modules.size()];
    int pos = 0;

    for(Iterator i = modules.keySet().iterator(); i.hasNext();) {
      final String name = (String)i.next();
      this.modules[pos++] = new PalioModuleEntry(
          name, modules.get(name).getClass().getName(), ((Module)modules.get(name)).getVersion()
      );
    }
  }


  public void removeNotificationListener(User listener)
  {
    // nothing to do here, ignored
  }


  public void addNotificationListener(User listener)
  {
    // nothing to do here, ignored
  }


  public void handleCall(Object call, Call response) throws OmeaException
  {
    if (call instanceof String) {
      response.say(getModuleFunctions((String)call));
    }
    else {
      response.say(modules);
    }
  }


  private PalioFunctionEntry[] getModuleFunctions(String name) throws OmeaException
  {
    if (functions.containsKey(name))
      return (PalioFunctionEntry[])functions.get(name);

    final Method methods[];

    try {
      methods = instance.getModule(name).getClass().getMethods();
    }
    catch(PalioException e) {
      // The PalioException from getModule is wrapped and thrown out of handleCall instead of being
      // sent as a reply.
      throw new OmeaException("Cannot get information of module: " + name, e);
    }

    // Sorting by name and then by the full signature text gives overloads a fixed order, for
    // example two "get" methods ordered by their toString.
    Arrays.sort(methods, new Comparator() {
      public int compare(Object o1, Object o2)
      {
        final Method m0 = (Method)o1;
        final Method m1 = (Method)o2;

        final int diff = m0.getName().compareTo(m1.getName());

        if (diff != 0)
          return diff;

        return m0.toString().compareTo(m1.toString());
      }
    });

    final ArrayList list = new ArrayList();

    for(int i = 0; i < methods.length; i++) {
      final Method method = methods[i];

      // Methods declared by Object or Module are left out. An override in the module class is
      // kept, because its declaring class is the module class.
      if (((method.getModifiers() & Modifier.PUBLIC) != 0) &&
           (method.getDeclaringClass() != Object.class) &&
           (method.getDeclaringClass() != Module.class)) {
        list.add(new PalioFunctionEntry(method.getParameterTypes(), method.getName(), method.getReturnType()));
      }
    }

    final PalioFunctionEntry []retList = (PalioFunctionEntry[])list.toArray(new PalioFunctionEntry[list.size()]);

    functions.put(name, retList);

    return retList;
  }
}
