package com.belretec.cdt.core.project;

import com.belretec.pb.core.api.build.IWRBuild;
import com.belretec.pb.core.api.build.WRBuildManager;

import org.eclipse.core.resources.IProject;

public class WRPreprocessorUtils {
	
	/**
	 * Get the fully expanded project build spec to use for indexing
	 * @param project - project whose information is being queried
	 * @return name of the build spec to use for indexing
	 */
	public static String getIndexerBuildSpecToUse(IProject project){
		IWRBuild build = WRBuildManager.getInstance().getBuild(project);
		String buildSpecToUse;
		
		// May be a marker ("__ActiveBuildSpec", "__DefaultBuildSpec", "__FixedBuildSpec") or an
		// already-resolved spec name.
		String selBuildSpec = WRPreprocessorInfoManager.getRawIndexerBuildSpec(project);
		boolean isActive = selBuildSpec.equals(WRPreprocessorInfoManager.fcActiveBuildSpec);
		boolean isDefault = selBuildSpec.equals(WRPreprocessorInfoManager.fcDefaultBuildSpec);
		// True only when the fixed marker came back unresolved, because the fixed property was
		// empty.
		boolean isStoredInSlotFixed = selBuildSpec.equals(WRPreprocessorInfoManager.fcFixedBuildSpec);
		String fixedBuildSpec;

		if(isActive || isDefault || isStoredInSlotFixed){
			fixedBuildSpec = WRPreprocessorInfoManager.getFixedIndexerBuildSpec(project);
		}
		else{
			fixedBuildSpec = selBuildSpec;
		}
		
		if(isActive){
			buildSpecToUse = build.getActiveBuildSpec();
		}
		else{
			if(isDefault){
				buildSpecToUse = build.getBuildInfo().getDefaultBuildSpec();
			}
			else{
				// Example: raw "X" is used directly. For the fixed marker, this is whatever the
				// fixed lookup returns, possibly "".
				buildSpecToUse = fixedBuildSpec;
			}
		}
		
		return buildSpecToUse;
	}

}
