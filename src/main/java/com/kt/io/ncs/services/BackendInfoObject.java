package com.kt.io.ncs.services;

import com.kt.io.ncs.entity.BackendInfo;

import java.net.URI;

import lombok.Getter;

// how to reach one backend: its REST API at api_url, its cluster shell over ssh on the same host
@Getter
public class BackendInfoObject {
    private final String apiUrl;
    private final String userName;
    private final String password;

    public BackendInfoObject(BackendInfo backendInfo) {
        apiUrl = backendInfo.getApiUrl();
        userName = backendInfo.getUserName();
        password = backendInfo.getPassword();
    }

    public String getSshPassword() {
        return password;
    }

    public String getSshBackendDestination() {
        return userName + "@" + URI.create(apiUrl).getHost();
    }
}
