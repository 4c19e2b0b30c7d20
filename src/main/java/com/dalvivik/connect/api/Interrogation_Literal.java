package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One check of the zone interrogation list. key names the kind of check (process, file,
 * certificate, osversion, directory, equipmentid) and values holds its comma-separated
 * parameters. The answer is reported under id.
 */
public class Interrogation_Literal implements Serializable {

	@SerializedName("id")
	private String id;

	@SerializedName("key")
	private String key;

	@SerializedName("values")
	private String values;

	public String getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public String getValues() {
		return values;
	}

	@Override
	public String toString() {
		return "Id:[" + id + "] Key:[" + key + "] Values:[" + values + "]";
	}
}
