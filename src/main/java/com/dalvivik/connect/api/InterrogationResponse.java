/*
 * Holds the body that postInterrogation in AuthAPI sends: a type string, a Client_Info, and a map
 * from string keys to Interrogation_Info, each written by Gson under its annotated key.
 */
package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

public class InterrogationResponse implements Serializable{
		
		@SerializedName("type")
		private String type;
		
		@SerializedName("client_info")
		private Client_Info client_info;
		
		/**
		 * Gson writes the HashMap as a JSON object whose member names are the map keys; by default
		 * a null map is left out.
		 */
		@SerializedName("interrogation_info")
		private HashMap<String, Interrogation_Info> interrogation_info;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		@SerializedName("client_info")
		public Client_Info getClientInfo() {
			return client_info;
		}

		@SerializedName("client_info")
		public void setClientInfo(Client_Info client_info) {
			this.client_info = client_info;
		}

		@SerializedName("interrogation_info")
		public HashMap<String, Interrogation_Info> getInterrogationInfo() {
			return interrogation_info;
		}

		@SerializedName("interrogation_info")
		public void setInterrogationInfo(
				HashMap<String, Interrogation_Info> interrogation_info) {
			this.interrogation_info = interrogation_info;
		}
}
