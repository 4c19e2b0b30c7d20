/*
 * Holds the interrogation data that Gson maps from the reply of getInterrogation in AuthAPI: one
 * Dependence_File and a list of Interrogation_Literal entries.
 */
package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Interrogation implements Serializable {

	@SerializedName("dependence_file")
	private Dependence_File dependence_file;

	/**
	 * The list stays null, not empty, when the JSON has no zone_interrogation_list key, so check
	 * it before iterating.
	 */
	@SerializedName("zone_interrogation_list")
	private List<Interrogation_Literal> zone_interrogation_list;

	@SerializedName("dependence_file")
	public Dependence_File getDependenceFile() {
		return dependence_file;
	}

	@SerializedName("dependence_file")
	public void setDependenceFile(Dependence_File dependenceFile) {
		this.dependence_file = dependenceFile;
	}

	@SerializedName("zone_interrogation_list")
	public List<Interrogation_Literal> getZoneInterrogationList() {
		return zone_interrogation_list;
	}

	@SerializedName("zone_interrogation_list")
	public void setZoneInterrogationList(
			List<Interrogation_Literal> zoneInterrogationList) {
		this.zone_interrogation_list = zoneInterrogationList;
	}

	/**
	 * The list prints through List.toString, which calls the toString of each entry.
	 */
	@Override
	public String toString() {
		return "Dependence File:[" + dependence_file
				+ "] Interrogation Literals:[" + zone_interrogation_list + "]";
	}
}
