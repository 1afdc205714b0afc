/*
 * Builds the SOAP gateway endpoint URLs for three servers from the host stored in the config
 * object, falling back to a fixed default base URL. It also maps each server to an integer code
 * from 0 to 2 and back.
 */
package com.almezo.enumerations;

import com.almezo.util.SharedInstance;
import com.almezo.util.TableObjects.ConfigTableObject;

public enum Server {
	CONSUMER, PRODUCER, ACKNOWLEDGER;

	public String getServerURL() {
		return getServerURL(this);
	}
	public static final String getServerBaseUrl() {
		ConfigTableObject config = SharedInstance.getConfig();
		return getServerBaseUrl(config);
	}
	public static final String getServerBaseUrl(ConfigTableObject config) {
		String rs = "https://service.example";
		// A null config, a null host or an empty host keeps the default.
		if (config != null && config.getHost() != null && config.getHost().length() > 0) {
			rs = config.getHost();
		}
		if (rs.indexOf("http") != 0) {
			rs = "https://" + rs;
		}
		return rs;
	}
	public static final String getServerURL(Server server) {
		String rs = getServerBaseUrl();
		switch (server) {
		case CONSUMER:
			rs += "/soap_gateway/consumer";
			break;
		case PRODUCER:
			rs += "/soap_gateway/producer";
			break;
		case ACKNOWLEDGER:
			rs += "/soap_gateway/acknowledger";
			break;
		}
		return rs;
	}

	public int getServerInt() {
		return getServerInt(this);
	}
	public static final int getServerInt(Server server) {
		int ri = -1;
		switch (server) {
		case CONSUMER:
			ri = 0;
			break;
		case PRODUCER:
			ri = 1;
			break;
		case ACKNOWLEDGER:
			ri = 2;
			break;
		}
		return ri;
	}

	public static final Server serverForInt(int server) {
		Server rs = CONSUMER;
		switch (server) {
		case 0:
			rs = CONSUMER;
			break;
		case 1:
			rs = PRODUCER;
			break;
		case 2:
			rs = ACKNOWLEDGER;
			break;
		}
		return rs;
	}
}
