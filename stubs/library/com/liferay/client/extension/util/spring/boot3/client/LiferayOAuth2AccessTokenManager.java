/**
 * A stand-in for the portal's client extension utility library, written from this service's
 * calls only: each call asks the portal for a token with the client credentials grant.
 */

package com.liferay.client.extension.util.spring.boot3.client;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;

@Component
public class LiferayOAuth2AccessTokenManager {

	/**
	 * The client's id and secret are the settings {clientName}.client.id and
	 * {clientName}.client.secret. A refusal throws.
	 */
	public String getTokenValue(String clientName) {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();

		form.add("grant_type", "client_credentials");
		form.add(
			"client_id",
			_environment.getRequiredProperty(clientName + ".client.id"));
		form.add(
			"client_secret",
			_environment.getRequiredProperty(clientName + ".client.secret"));

		String body = RestClient.create(
		).post(
		).uri(
			_baseURL + "/o/oauth2/token"
		).contentType(
			MediaType.APPLICATION_FORM_URLENCODED
		).body(
			form
		).retrieve(
		).body(
			String.class
		);

		return new JSONObject(body).getString("access_token");
	}

	@Value("${liferay.api.base.url}")
	private String _baseURL;

	@Autowired
	private Environment _environment;

}
