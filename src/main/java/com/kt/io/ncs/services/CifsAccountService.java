/*
 * Reads CIFS shares, SVMs and share ACLs through OntapRest, which yields null or an empty list
 * where ONTAP has no record. Local users and share permissions are changed by clustershell
 * commands sent over ssh. Both paths look up the backend_info row of the given host name on each
 * call.
 */
package com.kt.io.ncs.services;

import static com.kt.io.ncs.services.VolumeConfigService.shellQuote;
import static com.kt.io.ncs.services.VolumeConfigService.sshEnvironment;

import com.kt.io.ncs.entity.BackendInfoRepository;
import com.kt.io.ncs.views.cifs.acls.Acls;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CifsAccountService {
    private static final Logger log = LoggerFactory.getLogger(CifsAccountService.class);

    @Autowired
    BackendInfoRepository backendInfoRepository;

    @Autowired
    OntapRest ontapRest;

    /**
     * First matching SVM's uuid, or null when no SVM has that name.
     */
    public String svmUuidGetByName(String svmName, String hostName) {
        return ontapRest.get(hostName, "/records/0/uuid", "/api/svm/svms?name={name}", svmName);
    }

    public ArrayList<String> cifsShareListBySvmUuid(String svmUuid, String hostName) {
        return ontapRest.list(hostName, "/records", "name", "/api/protocols/cifs/shares?svm.uuid={uuid}", svmUuid);
    }

    // the CIFS shares of the SVM that holds the share, itself included
    public ArrayList<String> cifsShareList(String shareName, String hostName) {
        String svmUuid = ontapRest.get(hostName, "/records/0/svm/uuid", "/api/protocols/cifs/shares?name={name}", shareName);
        // An unknown share gives null here, so the second request is skipped and the list is
        // empty; share_x in the tests takes this path.
        return svmUuid == null ? new ArrayList<>() : cifsShareListBySvmUuid(svmUuid, hostName);
    }

    // the users and groups in the share's ACL
    public Acls localUserInfo(String shareName, String hostName) throws IOException {
        Acls acls = new Acls();
        // A share with no record or no acls yields an empty list, since forEach over a missing
        // node visits nothing.
        acls.setUserIds(ontapRest.list(hostName, "/records/0/acls", "user_or_group",
                "/api/protocols/cifs/shares?name={name}&fields=acls", shareName));
        return acls;
    }

    public String cifsAccountRemoveAll(String svmName, String hostName) throws IOException {
        // The quoted '*' user name reaches clustershell as a pattern; the tests expect it to leave
        // the SVM with no local users.
        return clusterShell(hostName, String.format("vserver cifs users-and-groups local-user delete -vserver %s -user-name '*'", shellQuote(svmName)));
    }

    public void cifsPermissionOperator(String svmName, String shareName, String userOrGroup, String hostName) throws IOException, InterruptedException {
        log.debug(clusterShell(hostName, String.format("vserver cifs share access-control create -vserver %s -share %s -user-or-group %s -permission Full_Control",
                shellQuote(svmName), shellQuote(shareName), shellQuote(userOrGroup))));
    }

    // one clustershell command over ssh, sent as VolumeConfigService's checks send theirs; returns what it prints
    private String clusterShell(String hostName, String command) throws IOException {
        // An unknown host name gives a null row, and the constructor then throws
        // NullPointerException.
        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));
        String cmd = String.format("sshpass -e ssh -o UserKnownHostsFile=/dev/null -o StrictHostKeyChecking=no %s %s", shellQuote(backendInfoObject.getSshBackendDestination()), command);
        log.debug(cmd);
        // The password goes in the environment given to the process, not into cmd, since sshpass
        // -e reads it from SSHPASS.
        Process process = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", cmd}, sshEnvironment(backendInfoObject.getSshPassword()));
        // Only standard output is read; readAllBytes blocks until ssh closes it, so this returns
        // after the remote command ends.
        return new String(process.getInputStream().readAllBytes());
    }
}
