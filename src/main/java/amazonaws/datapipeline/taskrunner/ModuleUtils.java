/*
 * Concatenates two Guice module arrays into a new array, keeping order: the first array's modules,
 * then the extra ones.
 */
package amazonaws.datapipeline.taskrunner;

import java.util.List;

import com.google.common.collect.Lists;
import com.google.inject.Module;

public class ModuleUtils {

	public static Module[] addModules(Module[] modules, Module... moreModules){
		List<Module> allModules = Lists.newArrayList(modules);
		allModules.addAll(Lists.newArrayList(moreModules));
		return allModules.toArray(new Module[0]);
	}
}
