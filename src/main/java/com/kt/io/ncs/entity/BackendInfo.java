/*
 * JPA row of table backend_info: one ONTAP backend keyed by host name, with its REST URL and
 * login.
 */
package com.kt.io.ncs.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "backend_info")
@Getter
@Setter
public class BackendInfo {
    @Id
    private String hostName;
    private String apiUrl;
    private String userName;
    private String password;
}
