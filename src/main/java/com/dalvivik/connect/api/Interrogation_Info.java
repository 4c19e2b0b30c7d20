package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The answer to one interrogation id: whether it matched, and for some checks the values found
 * (Base64 certificates, equipment ID). value stays null, and is left out of the JSON, unless set.
 */
public class Interrogation_Info implements Serializable {

	@SerializedName("result")
	private boolean result;

	@SerializedName("value")
	private List<String> value;

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public List<String> getValue() {
		return value;
	}

	public void setValue(List<String> value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "Result:[" + result + "] Value:[" + value + "]";
	}
}
