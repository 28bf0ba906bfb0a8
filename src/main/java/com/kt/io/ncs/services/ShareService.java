/*
 * Looks up a share volume's uuid by name, then its SVM's name or uuid by that volume uuid, each
 * via OntapRest.
 */
package com.kt.io.ncs.services;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

// a share is an ONTAP volume of the same name
@Service
public class ShareService {
    @Autowired
    OntapRest ontapRest;

    public String shareIdGetByName(String shareName, String hostName) {
        // First matching volume's uuid, or null when none matches.
        return ontapRest.get(hostName, "/records/0/uuid", "/api/storage/volumes?name={name}", shareName);
    }

    public String svmNameGetByShareId(String shareUuid, String hostName) {
        // Both SVM lookups fetch only the svm field of the volume.
        return ontapRest.get(hostName, "/svm/name", "/api/storage/volumes/{uuid}?fields=svm", shareUuid);
    }

    public String svmIdGetByShareId(String shareUuid, String hostName) {
        return ontapRest.get(hostName, "/svm/uuid", "/api/storage/volumes/{uuid}?fields=svm", shareUuid);
    }
}
