/*
 * Creates, finds, resizes, attaches and deletes ONTAP QoS policies through OntapRest. Policies are
 * created under the share's name, so policyIdGetByName finds one from the share name alone; the
 * uuid it returns is what patchQosVolume, policyModify and policyRemove take.
 */
package com.kt.io.ncs.services;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

// one QoS policy a share, named after it
@Service
public class QosPolicyService {
    // max IOPS per GB of each share type; a type not in it takes the lower figure
    private static final Map<String, Integer> IOPS_PER_GB = Map.of("SSD", 10, "HDD", 2);

    @Autowired
    OntapRest ontapRest;

    /**
     * Limit is size times the type's rate: SSD at 50 gives 500 IOPS, HDD at 30 gives 60, and an
     * unlisted type such as NVME at 40 gives 80.
     */
    private static Map<String, Integer> fixed(String shareType, int size) {
        return Map.of("max_throughput_iops", size * IOPS_PER_GB.getOrDefault(shareType, IOPS_PER_GB.get("HDD")));
    }

    public String policyMaker(String svmUuid, String shareName, String shareType, int size, String hostName) {
        // Returns the response body as text, which is the string "null" when ONTAP answers 404.
        return String.valueOf(ontapRest.exchange(hostName, HttpMethod.POST,
                Map.of("name", shareName, "svm", Map.of("uuid", svmUuid), "fixed", fixed(shareType, size)),
                "/api/storage/qos/policies"));
    }

    public String policyIdGet(String shareName, String hostName) {
        return policyIdGetByName(shareName, hostName);
    }

    public String policyIdGetByName(String shareName, String hostName) {
        return ontapRest.get(hostName, "/records/0/uuid", "/api/storage/qos/policies?name={name}", shareName);
    }

    public void patchQosVolume(String shareUuid, String policyUuid, String hostName) {
        // Attaches the policy to the volume by setting the volume's qos.policy.uuid.
        ontapRest.exchange(hostName, HttpMethod.PATCH, Map.of("qos", Map.of("policy", Map.of("uuid", policyUuid))),
                "/api/storage/volumes/{uuid}", shareUuid);
    }

    public void policyModify(String policyUuid, String shareType, int size, String hostName) {
        ontapRest.exchange(hostName, HttpMethod.PATCH, Map.of("fixed", fixed(shareType, size)),
                "/api/storage/qos/policies/{uuid}", policyUuid);
    }

    public void policyRemove(String policyUuid, String hostName) {
        ontapRest.exchange(hostName, HttpMethod.DELETE, null, "/api/storage/qos/policies/{uuid}", policyUuid);
    }
}
