// Stand-in for the IDE maker's UI framework (not served by any registry): only the members com.belretec.cdt calls.
package com.belretec.resources.ui.substitution;

/** Told when the user confirmed the substitution dialog. */
public interface IVariableSubstitutionListener {
	void onUpdateSubstitution(SubstitutionDialog dialog);
}
