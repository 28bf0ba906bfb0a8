/*
 * Handles storage events from the Spring Cloud Stream "input" binding, choosing a handler by the
 * message's type header, and each handler does its backend work on a new thread so the listener
 * call returns at once. A placed volume gets its share and SVM IDs looked up, a QoS policy made
 * and attached, and thick provisioning retried until the check reports it. A QoS change modifies
 * the existing policy, a removal deletes the policy and, when the SVM has no other CIFS share
 * left, all its CIFS accounts. A CIFS permit copies the user IDs of another share onto this one.
 */
package com.kt.io.ncs.kafka;

import com.kt.io.ncs.events.CifsAccountPermitted;
import com.kt.io.ncs.events.QosModified;
import com.kt.io.ncs.events.VolumePlaced;
import com.kt.io.ncs.events.VolumeRemoved;
import com.kt.io.ncs.services.CifsAccountService;
import com.kt.io.ncs.services.QosPolicyService;
import com.kt.io.ncs.services.ShareService;
import com.kt.io.ncs.services.VolumeConfigService;
import com.kt.io.ncs.views.cifs.acls.Acls;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Service;

@Service
public class KafkaListener {
    private static final Logger log = LoggerFactory.getLogger(KafkaListener.class);

    @Autowired
    ShareService shareService;

    @Autowired
    QosPolicyService qosPolicyService;

    @Autowired
    CifsAccountService cifsAccountService;

    @Autowired
    VolumeConfigService volumeConfigService;

    /**
     * Because the work runs on its own thread, exceptions thrown inside run() never reach the
     * binder, so a failed event is only seen in the log.
     */
    @StreamListener(target = "input", condition = "headers['type']=='VolumePlaced'")
    public void handle(@Payload VolumePlaced volumePlaced) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                log.info("[SUB] VolumePlaced : " + volumePlaced.getShareName());
                // share name
                String shareName = volumePlaced.getShareName();
                // share type
                String shareType = volumePlaced.getShareType();
                // backend name
                String hostName = volumePlaced.getBackendHost();
                // share size
                int size = volumePlaced.getSize();

                // The lookups chain: the share UUID found by name is the key for the SVM name and
                // SVM UUID, and every call goes to the backend named by hostName.
                String shareUuid = shareService.shareIdGetByName(shareName, hostName);
                String svmName = shareService.svmNameGetByShareId(shareUuid, hostName);
                String svmUuid = shareService.svmIdGetByShareId(shareUuid, hostName);

                // Creation returns only a response string; the policy's UUID is then fetched by
                // share name and patched onto the volume by share UUID, so the patch depends on
                // that lookup finding the policy just made.
                String responseMakingPolicy = qosPolicyService.policyMaker(svmUuid, shareName, shareType, size, hostName);
                System.out.println(responseMakingPolicy);

                // get policy gets done
                String policyUuid = qosPolicyService.policyIdGet(shareName, hostName);

                // ------------set the policy to volume after making policy
                qosPolicyService.patchQosVolume(shareUuid, policyUuid, hostName);

                // ------------set the thick provisioning to volume after policy
                int i=0;
                // The loop has no retry limit: while the check is false it sleeps 3 seconds and
                // runs setThickProvision. Example: checks false, false, true give two
                // setThickProvision calls and one log line, "retry #2", since i is 0 on the first
                // pass and the log fires only once i was above 0.
                try {
                    log.info("checking thick provisioning ...");
                    while (!volumeConfigService.checkSpaceGuaranteeStyleVolume(shareName, svmName, hostName)){
                        if (i++ > 0) {
                            log.info("set thick provision ... retry #{}",i);
                        }
                        Thread.sleep(3000);
                        volumeConfigService.setThickProvision(shareName, svmName, hostName);
                    }
                } catch (IOException|InterruptedException e) {
                    e.printStackTrace();
                    log.error("Volume Config setting Error");
                }
            }
        });
        thread.start();
    }
    @StreamListener(target = "input", condition = "headers['type']=='QosModified'")
    public void handle(@Payload QosModified qosModified) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                log.info("[SUB] QosModified : " + qosModified.getShareName());
                if(qosModified == null){
                    return;
                }

                String shareName = qosModified.getShareName();
                String shareType = qosModified.getShareType();
                String hostName = qosModified.getBackendHost();
                int size = qosModified.getSize();
                String policyUuid = qosPolicyService.policyIdGet(shareName, hostName);
                // The policy is found by share name and given the event's new share type and size.
                qosPolicyService.policyModify(policyUuid, shareType, size, hostName);

            }
        });
        thread.start();
    }

    @StreamListener(target = "input", condition = "headers['type']=='VolumeRemoved'")
    public void handle(@Payload VolumeRemoved volumeRemoved) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                log.info("[SUB] VolumeRemoved : " + volumeRemoved.getShareName());
                if (volumeRemoved == null){
                    return;
                }
                String shareName = volumeRemoved.getShareName();
                String shareType = volumeRemoved.getShareType();
                // The event's SVM name gets the "os_" prefix before it is used for the SVM lookup
                // and for removing accounts.
                String svmName = "os_"+volumeRemoved.getSvmName();
                String result = "";
                String hostName = volumeRemoved.getBackendHost();

                // Removal looks the policy up with policyIdGetByName, not the policyIdGet used by
                // the other handlers.
                String policyUuid = qosPolicyService.policyIdGetByName(shareName, hostName);
                qosPolicyService.policyRemove(policyUuid,hostName);

                String svmUuid = cifsAccountService.svmUuidGetByName(svmName, hostName);
                // Accounts are removed only when the removed share was the SVM's last CIFS share.
                // Example: shares [a, b] with a removed leaves [b], so accounts stay; [a] leaves
                // [], so cifsAccountRemoveAll runs. When nothing is removed, result stays empty.
                if(svmUuid!=null){
                    ArrayList<String> shareNames = cifsAccountService.cifsShareListBySvmUuid(svmUuid, hostName);
                    shareNames.remove(shareName);
                    if(shareNames.size()==0){
                        try {
                            result = cifsAccountService.cifsAccountRemoveAll(svmName, hostName);
                        }catch (IOException e){
                            e.printStackTrace();
                            return;
                        }
                    }
                }
                log.debug(result);
            }
        });
        thread.start();
    }

    @StreamListener(target = "input", condition = "headers['type']=='CifsAccountPermitted'")
    public void handle(@Payload CifsAccountPermitted cifsAccountPermitted) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                log.info("[SUB] CifsAccountPermitted : " + cifsAccountPermitted.getShareName());
                if (cifsAccountPermitted == null)
                    return;

                String shareName = cifsAccountPermitted.getShareName();
                String shareType = cifsAccountPermitted.getShareType();
                String hostName = cifsAccountPermitted.getBackendHost();

                String shareId = shareService.shareIdGetByName(shareName,hostName);
                String svmName = shareService.svmNameGetByShareId(shareId,hostName);

                // Without the SVM name no permission call can be made, so the event is dropped.
                if (svmName == null){
                    log.debug("svmName is null");
                    return;
                }
                ArrayList<String> shareList = cifsAccountService.cifsShareList(shareName, hostName);
                // The share itself is removed from the list so the users are copied from a
                // different share; if no other share exists there is nothing to copy.
                shareList.remove(shareName);

                if(shareList == null || shareList.size() == 0) {
                    log.debug("share list has no values");
                    return;
                }

                // Only the first remaining share's local users serve as the template; other shares
                // are not consulted.
                String sampleShare = shareList.get(0);
                Acls acls = new Acls();
                try {
                    acls  = cifsAccountService.localUserInfo(sampleShare, hostName);
                }catch (IOException e){
                    log.debug(e.getMessage());
                    return;
                }
                if(acls.getUserIds()==null){
                    log.debug(shareName+"has no acls");
                    return;
                }
                // Users are granted one at a time and the first failure returns, so users before
                // it keep the grant and those after it are skipped.
                for (String acl : acls.getUserIds()) {
                    try {
                        cifsAccountService.cifsPermissionOperator(svmName, shareName, acl, hostName);
                    }catch (IOException e){
                        log.debug(e.getMessage());
                        return;
                    }catch (InterruptedException e){
                        log.debug(e.getMessage());
                        return;
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * This listener has no condition and takes the payload as a raw String; its body is empty, so
     * such messages are discarded.
     */
    @StreamListener(target = "input")
    public void handle(@Payload String unknownEvent) {
        // This method will be used when "unknown events" are received.
    }
}
