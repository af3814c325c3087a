/*
 * Mutable holder for an Integer id, a String label and a list of Commune objects. The constructor
 * and setCommunes store the given list itself and getCommunes returns that same list, so a change
 * made through any of these references is seen by every holder of the list. The constructor takes
 * a primitive int, so the id starts non-null.
 */
package meldarix.solutions.xobo.models;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public final class Departement {

	private Integer id_dep;
	private String lib_dep;
	private List<Commune> communes;

	public Departement(int id_dep, String lib_dep, List<Commune> communes) {
		this.id_dep = id_dep;
		this.lib_dep = lib_dep;
		this.communes = communes;
	}

	public final List<Commune> getCommunes() {
		return communes;
	}

	public final Integer getId_dep() {
		return id_dep;
	}

	public final String getLib_dep() {
		return lib_dep;
	}

	public final void setCommunes(List<Commune> communes) {
		this.communes = communes;
	}

	public final void setId_dep(Integer id_dep) {
		this.id_dep = id_dep;
	}

	public final void setLib_dep(String lib_dep) {
		this.lib_dep = lib_dep;
	}

}
