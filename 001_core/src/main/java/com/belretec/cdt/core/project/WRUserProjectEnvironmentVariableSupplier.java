/*
 * Supplies CDT managed-build environment variables for a project, taken from the variables the
 * install registry's environment exports for the platform set on that project. Both public lookups
 * rebuild the full map through the protected getVariables on each call and wrap entries in
 * WREnvVar.
 */
package com.belretec.cdt.core.project;

import com.belretec.core.installregistry.IWREnvProcessFactory;
import com.belretec.core.installregistry.IWRInstallRegistry;
import com.belretec.core.installregistry.WRInstallRegistryFactory;
import com.belretec.core.installregistry.factories.AbstractProcessFactory;
import com.belretec.pb.core.api.project.WRProjectPropertyManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.envvar.EnvironmentVariable;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.envvar.IBuildEnvironmentVariable;
import org.eclipse.cdt.managedbuilder.envvar.IEnvironmentVariableProvider;
import org.eclipse.cdt.managedbuilder.envvar.IProjectEnvironmentVariableSupplier;
import org.eclipse.core.resources.IProject;

public class WRUserProjectEnvironmentVariableSupplier implements IProjectEnvironmentVariableSupplier {

    public static final String USER_PROJECT_TYPE_ID = "com.belretec.cdt.core.UserProjectType";

    /**
     * Adapts the CDT EnvironmentVariable to the build variable interface this supplier must
     * return.
     */
    private class WREnvVar extends EnvironmentVariable implements IBuildEnvironmentVariable {
    	
        public WREnvVar(String name, String value) {
            super(name, value);
        }
        
    }
    
    /**
     * Return the variable.
     */
    public IBuildEnvironmentVariable getVariable(String variableName, IManagedProject managedProject,
            IEnvironmentVariableProvider provider) {
        // A single lookup still computes the whole map; a name not in it yields null.
        Map<String, String> vars = getVariables(managedProject);
        if (vars.containsKey(variableName)) {
            return new WREnvVar(variableName, vars.get(variableName));
        }
        return null;
    }

    public IBuildEnvironmentVariable[] getVariables(IManagedProject managedProject,
            IEnvironmentVariableProvider provider) {
        Map<String, String> vars = getVariables(managedProject);
        Set<String> keys = vars.keySet();
        // The array length equals the key count, and entries follow the map's key iteration order.
        IBuildEnvironmentVariable[] variables = new IBuildEnvironmentVariable[keys.size()];
        int i = 0;
        for (String key : keys) {
            variables[i++] = new WREnvVar(key, vars.get(key));
        }
        return variables;
    }

    /**
     * Read the environment from the processFactory associated with this project.
     */
    protected Map<String, String> getVariables(IManagedProject managedProject) {
        // Stays empty unless the project has an owner, a platform and an AbstractProcessFactory;
        // only then are the exported variables returned.
        Map<String, String> vars = new HashMap<String, String>();
        
        if (managedProject != null && managedProject.getOwner() != null) {
            IProject project = managedProject.getOwner().getProject();
            if (project != null) {
                IWRInstallRegistry.IWRPlatform platform = WRProjectPropertyManager.getInstance().getPlatform(project);
                if (platform != null) {
                    // The factory comes from the global registry and does not depend on the
                    // project; only the platform passed to getExportedVars does.
                    IWREnvProcessFactory factory = WRInstallRegistryFactory.getInstance().getWREnv().getProcessFactory();
                    if (factory != null && factory instanceof AbstractProcessFactory) {
                    	vars = ((AbstractProcessFactory)factory).getWREnv().getExportedVars(platform);
                    }
                }
            }
        }
        return vars;
    }
    
}
