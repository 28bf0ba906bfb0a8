/*
 * Spring Data repository for backend rows; findBackendInfo returns the row whose host name
 * matches, or null when none does.
 */
package com.kt.io.ncs.entity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface BackendInfoRepository extends JpaRepository<BackendInfo, String> {
    @Query("select b from BackendInfo b where b.hostName = :hostName")
    BackendInfo findBackendInfo(String hostName);
}
