/*
 * Mutable holder pairing an Integer id with a String label. The constructor takes a primitive int,
 * so a new instance always has a non-null id, though setId_com accepts null. @Keep stops code
 * shrinking from removing or renaming it.
 */
package meldarix.solutions.xobo.models;

import androidx.annotation.Keep;

@Keep
public final class Commune {

	private Integer id_com;
	private String lib_com;

	public Commune(int id_com, String lib_com) {
		this.id_com = id_com;
		this.lib_com = lib_com;
	}

	public final Integer getId_com() {
		return id_com;
	}

	public final String getLib_com() {
		return lib_com;
	}

	public final void setId_com(Integer id_com) {
		this.id_com = id_com;
	}

	public final void setLib_com(String lib_com) {
		this.lib_com = lib_com;
	}

}
