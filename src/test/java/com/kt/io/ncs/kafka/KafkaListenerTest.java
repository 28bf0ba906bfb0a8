package com.kt.io.ncs.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.kt.io.ncs.services.QosPolicyService;
import com.kt.io.ncs.services.VolumeConfigService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.cloud.stream.binder.test.InputDestination;
import org.springframework.cloud.stream.binder.test.TestChannelBinderConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.test.context.jdbc.Sql;
import org.springframework.web.client.RestTemplate;

// each job from its event on the input binding to the state of the ONTAP stand-in, started fresh for each test
@SpringBootTest
@Import(TestChannelBinderConfiguration.class)
@ExtendWith(OutputCaptureExtension.class)
@Sql(statements = "MERGE INTO backend_info (host_name, api_url, user_name, password) KEY (host_name) VALUES ('refused', 'http://127.0.0.1:18080', 'admin', 'wrong')")
class KafkaListenerTest {
    /**
     * Backend host name put in every event and in the direct calls, apart from the refused ones.
     */
    private static final String HOST = "ontap-stub";
    /**
     * Reads server state directly, bypassing the application, so assertions see what ONTAP holds.
     */
    private final RestTemplate ontapApi = new RestTemplateBuilder().rootUri("http://127.0.0.1:18080")
            .basicAuthentication("admin", "stub-password").build();
    private Process ontap;

    @Autowired
    InputDestination input;

    @Autowired
    QosPolicyService qosPolicyService;

    @Autowired
    VolumeConfigService volumeConfigService;

    @BeforeEach
    void startOntap() throws Exception {
        // A new server process for each test; its stderr is passed through to the test's own.
        ontap = new ProcessBuilder("python3", "stubs/ontap.py").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the script prints its first line, taken as the sign it is listening; null
        // means it exited first.
        assertNotNull(new BufferedReader(new InputStreamReader(ontap.getInputStream())).readLine(), "ONTAP stand-in did not start");
    }

    @AfterEach
    void stopOntap() throws Exception {
        // Waiting for exit keeps the next test's server from starting while this one still runs.
        ontap.destroy();
        ontap.waitFor();
    }

    private void send(String type, String shareName, String more) {
        // Values are concatenated unescaped, so names must not contain quotes; QosModified on
        // share_a builds
        // {"shareName":"share_a","backendHost":"ontap-stub","shareType":"HDD","size":30}.
        String json = "{\"shareName\":\"" + shareName + "\",\"backendHost\":\"" + HOST + "\"," + more + "}";
        // The event kind travels only in the type header, not in the JSON.
        input.send(MessageBuilder.withPayload(json.getBytes()).setHeader("type", type).build(), "share-events");
    }

    private JsonNode record(String collection, String name) {
        // at never returns null: no matching record gives a MissingNode, which tests check with
        // isMissingNode.
        return ontapApi.getForObject("/api/" + collection + "?name={name}", JsonNode.class, name).at("/records/0");
    }

    private String state() {
        // Concatenated bodies of policies, CIFS shares and SVMs, compared before and after to show
        // an event changed nothing.
        return ontapApi.getForObject("/api/storage/qos/policies", String.class)
                + ontapApi.getForObject("/api/protocols/cifs/shares", String.class)
                + ontapApi.getForObject("/api/svm/svms", String.class);
    }

    // the listener works on a thread of its own
    private static <T> void await(T expected, Supplier<T> actual) throws InterruptedException {
        // Polls every 100 ms up to 300 times, about 30 seconds, then asserts once more so a
        // timeout fails with both values shown.
        for (int i = 0; i < 300 && !expected.equals(actual.get()); i++)
            Thread.sleep(100);
        assertEquals(expected, actual.get());
    }

    @Test
    void volumePlacedAttachesANewPolicyAndMakesTheVolumeThick() throws Exception {
        send("VolumePlaced", "share_b", "\"shareType\":\"SSD\",\"size\":50");
        await("volume", () -> record("storage/volumes", "share_b").at("/guarantee/type").asText());
        JsonNode volume = record("storage/volumes", "share_b");
        JsonNode policy = record("storage/qos/policies", "share_b");
        // SSD at 50 GB must give 10 × 50 = 500 IOPS, in the volume's SVM, attached to that volume.
        assertEquals(500, policy.at("/fixed/max_throughput_iops").asInt());
        assertEquals(volume.at("/svm/uuid"), policy.at("/svm/uuid"));
        assertEquals(policy.get("uuid"), volume.at("/qos/policy/uuid"));
    }

    @Test
    void thickProvisioningEndsOnAnUnknownVolumeOrARefusedLogin() throws Exception {
        // share_x has no volume, so the check is false and thick provisioning throws
        // InterruptedException; the refused backend must fail with IOException within 10 seconds
        // rather than hang.
        assertFalse(volumeConfigService.checkSpaceGuaranteeStyleVolume("share_x", "os_tenant1", HOST));
        assertThrows(InterruptedException.class, () -> volumeConfigService.setThickProvision("share_x", "os_tenant1", HOST));
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IOException.class, () -> volumeConfigService.setThickProvision("share_b", "os_tenant1", "refused")));
    }

    @Test
    void qosModifiedSetsTheIopsOfTheNewTypeAndSize() throws Exception {
        send("QosModified", "share_a", "\"shareType\":\"HDD\",\"size\":30");
        // HDD at 30 GB gives 2 × 30 = 60 IOPS.
        await(60, () -> record("storage/qos/policies", "share_a").at("/fixed/max_throughput_iops").asInt());
    }

    @Test
    void aTypeNotInTheTableTakesTheLowerFigure() {
        // Called directly, so no waiting: NVME is not in the table and takes HDD's 2 per GB, 40 ×
        // 2 = 80.
        qosPolicyService.policyModify(record("storage/qos/policies", "share_a").get("uuid").asText(), "NVME", 40, HOST);
        assertEquals(80, record("storage/qos/policies", "share_a").at("/fixed/max_throughput_iops").asInt());
    }

    @Test
    void volumeRemovedDeletesThePolicyAndTheUsersOfAnSvmWithNoShareLeft() throws Exception {
        send("VolumeRemoved", "share_c", "\"shareType\":\"SSD\",\"svmName\":\"tenant2\"");
        // The event says tenant2 while the SVM checked is os_tenant2; with share_c removed its
        // local users must fall to none.
        await(0, () -> record("svm/svms", "os_tenant2").get("local_users").size());
        assertTrue(record("storage/qos/policies", "share_c").isMissingNode());
    }

    @Test
    void volumeRemovedKeepsTheUsersOfAnSvmWithAnotherShare() throws Exception {
        send("VolumeRemoved", "share_a", "\"shareType\":\"SSD\",\"svmName\":\"tenant1\"");
        await(true, () -> record("storage/qos/policies", "share_a").isMissingNode());
        // Two seconds more gives any user deletion time to happen before the two users are
        // counted.
        Thread.sleep(2000);
        assertEquals(2, record("svm/svms", "os_tenant1").get("local_users").size());
    }

    @Test
    void cifsAccountPermittedGrantsTheUsersOfAnotherShareOfTheSvm() throws Exception {
        send("CifsAccountPermitted", "share_b", "\"shareType\":\"SSD\"");
        // share_a's ACL is read first; share_b must end up with exactly the same entries.
        String acls = record("protocols/cifs/shares", "share_a").get("acls").toString();
        await(acls, () -> record("protocols/cifs/shares", "share_b").get("acls").toString());
    }

    @Test
    void cifsAccountPermittedForAnUnknownShareChangesNothing() throws Exception {
        String before = state();
        send("CifsAccountPermitted", "share_x", "\"shareType\":\"SSD\"");
        // There is no change to wait for, so a fixed pause comes before comparing the state.
        Thread.sleep(2000);
        assertEquals(before, state());
    }

    @Test
    void anyOtherEventIsTakenAndChangesNothing(CapturedOutput output) {
        String before = state();
        send("ShareResized", "share_a", "\"size\":10");
        assertEquals(before, state());
        // That log line would mean the message reached no handler; its absence shows the unknown
        // type was consumed.
        assertFalse(output.getOut().contains("Cannot find a @StreamListener"));
    }

    @Test
    void nfsGraceTimeIsSetTo15Seconds() throws Exception {
        // The grace time check is false before it is set, true after, and false for os_x; a
        // refused login must fail with IOException within 10 seconds.
        assertFalse(volumeConfigService.checkNfsGraceTimeOut15(null, "os_tenant1", HOST));
        volumeConfigService.setVserverGraceTime(null, "os_tenant1", HOST);
        assertTrue(volumeConfigService.checkNfsGraceTimeOut15(null, "os_tenant1", HOST));
        assertFalse(volumeConfigService.checkNfsGraceTimeOut15(null, "os_x", HOST));
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IOException.class, () -> volumeConfigService.setVserverGraceTime(null, "os_tenant1", "refused")));
    }
}
