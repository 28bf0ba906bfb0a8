package com.kt.io.ncs.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.kt.io.ncs.entity.BackendInfoRepository;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;

// ONTAP REST API of a backend (basic auth to its api_url), shared by the share, QoS and CIFS services
@Component
public class OntapRest {
    @Autowired
    BackendInfoRepository backendInfoRepository;

    // the response body; null where ONTAP has no such record
    JsonNode exchange(String hostName, HttpMethod method, Object body, String path, Object... uriVariables) {
        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));
        try {
            return new RestTemplateBuilder().rootUri(backendInfoObject.getApiUrl())
                    .basicAuthentication(backendInfoObject.getUserName(), backendInfoObject.getPassword())
                    .requestFactory(HttpComponentsClientHttpRequestFactory.class).build()
                    .exchange(path, method, new HttpEntity<>(body), JsonNode.class, uriVariables).getBody();
        } catch (HttpClientErrorException.NotFound e) {
            return null;
        }
    }

    // the value at a JSON pointer (such as /records/0/uuid) of a GET; null where there is none
    String get(String hostName, String pointer, String path, Object... uriVariables) {
        JsonNode response = exchange(hostName, HttpMethod.GET, null, path, uriVariables);
        JsonNode value = response == null ? null : response.at(pointer);
        return value == null || value.isMissingNode() ? null : value.asText();
    }

    // one field of each element of the array at a JSON pointer of a GET; empty where there is none
    ArrayList<String> list(String hostName, String pointer, String field, String path, Object... uriVariables) {
        ArrayList<String> values = new ArrayList<>();
        JsonNode response = exchange(hostName, HttpMethod.GET, null, path, uriVariables);
        if (response != null)
            response.at(pointer).forEach(element -> values.add(element.path(field).asText()));
        return values;
    }
}
