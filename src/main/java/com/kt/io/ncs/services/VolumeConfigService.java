/*
 * Configures and checks volumes on a storage backend over ssh, with the destination and password
 * for a host taken from BackendInfoRepository through BackendInfoObject. The two setters open an
 * interactive ssh session, switch to advanced privilege, write cluster shell commands one line at
 * a time and read the output as tokens until the "::*> " prompt comes back. The two checks each
 * run a single remote command through /bin/sh, filter its output with grep and awk, and compare
 * the one remaining word. The password always reaches sshpass through the SSHPASS variable, and
 * logged commands are masked first.
 */
package com.kt.io.ncs.services;

import com.kt.io.ncs.entity.BackendInfoRepository;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VolumeConfigService {
    private static final Logger log = LoggerFactory.getLogger(VolumeConfigService.class);

    @Autowired
    BackendInfoRepository backendInfoRepository;

    // wraps a value in single quotes so /bin/sh passes it through literally
    static String shellQuote(String value) {
        // A null becomes the unquoted word null, so the remote side receives that literal text
        // instead of this method failing.
        if (value == null)
            return "null";
        // Each embedded quote closes the quoted run, adds an escaped quote and reopens it: a'b
        // becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    // clustershell commands are sent line by line, so an argument must stay on one line
    private static void requireSingleLine(String value) throws IOException {
        // Both \n and \r are rejected, since either could split one argument into a second command
        // line; null is let through.
        if (value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0))
            throw new IOException("CLI argument must not contain line breaks");
    }

    // hides the ssh password before a command is logged
    private static String maskPassword(String cmd, String password) {
        // A null or empty password returns cmd unchanged; replacing an empty string would put the
        // mask between every character.
        if (password == null || password.isEmpty())
            return cmd;
        return cmd.replace(password, "****");
    }

    // the environment of an ssh process: this one's, with the password for sshpass -e, which keeps it off the command line
    static String[] sshEnvironment(String password) {
        // Runtime.exec with an environment array replaces the child's environment rather than
        // extending it, so the current environment is copied first to keep PATH and similar
        // variables; SSHPASS overrides any inherited value.
        Map<String, String> env = new HashMap<>(System.getenv());
        env.put("SSHPASS", password);
        return env.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new);
    }

    /**
     * Only shareName and svmName are checked, because they are written unquoted into the cluster
     * shell lines. The session runs privilege change, compaction undo, cross-volume dedupe undo,
     * space guarantee, an optional clone sharing undo, then exit, and each step waits for the
     * prompt before the next command.
     */
    public void setThickProvision(String shareName, String svmName, String hostName) throws IOException, InterruptedException{
        requireSingleLine(shareName);
        requireSingleLine(svmName);

        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));

        //ssh remote execution
        String cmd = String.format("sshpass -e ssh -o UserKnownHostsFile=/dev/null -o StrictHostKeyChecking=no %s", backendInfoObject.getSshBackendDestination());
        log.debug(maskPassword(cmd, backendInfoObject.getSshPassword()));
        Runtime runtime = Runtime.getRuntime();
        // The command has no remote part, so ssh opens an interactive shell fed from stdin;
        // exec(String) splits on whitespace and uses no shell, which is why the destination is not
        // quoted here.
        Process process = runtime.exec(cmd, sshEnvironment(backendInfoObject.getSshPassword()));
        InputStream is = process.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        OutputStream os = process.getOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(os);
        BufferedWriter bw = new BufferedWriter(osw);

        // Scanner yields whitespace-separated tokens and the loops rejoin them with single spaces,
        // so a prompt token such as cluster1::*> makes the buffer end with "::*> ".
        Scanner scanner = new Scanner(br);
        String line = "";

        //set -privilege advanced
        bw.write("set -privilege advanced\n");
        bw.flush();

        // Any "{y|n}: " confirmation is answered y and the buffer cleared so the same text is not
        // matched again; the loop ends at the advanced prompt, or with an IOException if ssh
        // output ends first.
        while(true) {
            if (!scanner.hasNext())
                throw new IOException("ssh ended before the cluster shell prompt");
            line += scanner.next() + " ";
            if (line.contains("{y|n}: ")) {
                bw.write("y\n");
                bw.flush();
                line = "";
            }
            if (line.endsWith("::*> "))
                break;
        }

        //remove compaction
        Thread.sleep(1000);
        String compactionCommand = String.format("volume efficiency undo -vserver %s -volume %s -data-compaction true\n", svmName, shareName);
        bw.write(compactionCommand);
        log.debug("compactionCommand = {}", compactionCommand);
        bw.flush();

        int k=0; line="";
        // Unlike the first loop, reaching the end of the output just stops reading without an
        // error; k and available() are only logged for debugging.
        while(!line.endsWith("::*> ") && scanner.hasNext()) {
            line += scanner.next() + " ";
            log.debug("{}", ++k);
            log.debug("{}", is.available());
        }
        log.debug("{}",line);

        //remove cross-volume-dedupe
        Thread.sleep(1000);
        String volumeDedupeCommand = String.format("volume efficiency undo -vserver %s -volume %s -cross-volume-dedupe true\n", svmName, shareName);
        bw.write(volumeDedupeCommand);
        log.debug("volumeDedupeCommand = {}", volumeDedupeCommand);
        bw.flush();

        k=0; line="";
        while(!line.endsWith("::*> ") && scanner.hasNext()) {
            line += scanner.next() + " ";
            log.debug("{}", ++k);
            log.debug("{}", is.available());
        }
        log.debug("{}",line);

        //set thick provisioning
        Thread.sleep(1000);
        String spaceGuaranteeCommand = String.format("volume modify -vserver %s -volume %s -space-guarantee volume\n", svmName, shareName);
        bw.write(spaceGuaranteeCommand);
        log.debug("spaceGuaranteeCommand = {}", spaceGuaranteeCommand);
        bw.flush();

        k=0; line="";
        while(!line.endsWith("::*> ") && scanner.hasNext()) {
            line += scanner.next() + " ";
            log.debug("{}", ++k);
            log.debug("{}", is.available());
        }
        log.debug("{}",line);

        log.debug(line);

        // The text gathered after the space guarantee command decides the next step: a mention of
        // the clone sharing undo command starts and polls that operation, any "Error" aborts, and
        // otherwise the session exits.
        if(line.contains("volume clone sharing-by-split undo start")){
            // undo clone sharing

            //undo clone sharing start
            String volumeCloneUndo = String.format("volume clone sharing-by-split undo start -vserver %s -volume %s\n", svmName, shareName);
            bw.write(volumeCloneUndo);
            log.debug("volumeCloneUndo = {}", volumeCloneUndo);
            bw.flush();

            //check undo clone sharing process
            Thread.sleep(1000);
            int i=0;
            // Polling has no limit: each round sends the show command, waits 5 seconds and joins
            // exactly 20 lines read from br without separators. When no undo is in progress, the
            // space guarantee command is sent again and its output is not read before exit.
            while (true){
                String volumeCloneUndoProgress = String.format("volume clone sharing-by-split undo show -vserver %s -volume %s\n", svmName, shareName);
                bw.write(volumeCloneUndoProgress);
                log.debug("volumeCloneUndoProgress = {}", volumeCloneUndoProgress);
                log.debug("undoing clone sharing check try #{}",++i);
                bw.flush();
                Thread.sleep(5000);
                line="";
                for(int j=0;j<20;j++)
                    line += br.readLine();
                log.debug(line);
                if(line.contains("No sharing-by-split undo operation is in progress")){
                    bw.write(spaceGuaranteeCommand);
                    log.debug("spaceGuaranteeCommand = {}", spaceGuaranteeCommand);
                    bw.flush();
                    break;
                }
                else if(line.contains("Error")) {
                    process.destroy();
                    // InterruptedException signals failure here; in the placement handler it ends
                    // the thick provisioning retry loop.
                    throw new InterruptedException();
                }
            }
        }
        else if(line.contains("Error")) {
            process.destroy();
            throw new InterruptedException();
        }

        //close stream
        Thread.sleep(500);
        bw.write("exit\n");
        bw.flush();
        is.close();
        isr.close();
        br.close();
        os.close();
        osw.close();
        bw.close();
        scanner.close();
        // destroy ends the ssh process whether or not the exit line was processed.
        process.destroy();
    }

    public void setVserverGraceTime(String shareName, String svmName, String hostName) throws IOException,InterruptedException{
        //set vserver nfs grace time 15 sec under
        requireSingleLine(svmName);
        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));

        //ssh remote execution
        String cmd = String.format("sshpass -e ssh -o UserKnownHostsFile=/dev/null -o StrictHostKeyChecking=no %s", backendInfoObject.getSshBackendDestination());
        log.debug(maskPassword(cmd, backendInfoObject.getSshPassword()));
        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec(cmd, sshEnvironment(backendInfoObject.getSshPassword()));
        InputStream is = process.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        OutputStream os = process.getOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(os);
        BufferedWriter bw = new BufferedWriter(osw);

        Scanner scanner = new Scanner(br);
        String line = "";

        //set -privilege advanced
        bw.write("set -privilege advanced\n");
        bw.flush();

        // Unlike setThickProvision, this loop stops at the first y/n confirmation rather than at
        // the prompt, so it ends only on a confirmation or when ssh output ends.
        while(true) {
            if (!scanner.hasNext())
                throw new IOException("ssh ended before the cluster shell prompt");
            line += scanner.next() + " ";
            if (line.contains("{y|n}: ")) {
                bw.write("y\n");
                bw.flush();
                break;
            }
        }

        Thread.sleep(500);
        // Sets NFSv4 grace to 15 seconds and lease to 14; no output is read, and only fixed 500 ms
        // pauses separate the command from exit.
        String v4Command = String.format("nfs modify -vserver %s -v4-grace-seconds 15 -v4-lease-seconds 14\n", svmName, shareName);
        bw.write(v4Command);
        log.debug("v4Command = {}", v4Command);
        bw.flush();

        Thread.sleep(500);
        bw.write("exit\n");
        bw.flush();
        is.close();
        isr.close();
        br.close();
        os.close();
        osw.close();
        bw.close();
        scanner.close();
        process.destroy();
    }

    public Boolean checkSpaceGuaranteeStyleVolume(String shareName, String svmName, String hostName) throws IOException {
        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));

        // The whole pipeline runs under /bin/sh -c, so grep and awk filter the ssh output locally,
        // and every variable part is shell-quoted. Example: "Space Guarantee Style: volume" splits
        // into Space, Guarantee, Style:, volume, so awk prints volume.
        String cmd = String.format("sshpass -e ssh -o UserKnownHostsFile=/dev/null -o StrictHostKeyChecking=no %s volume show -vserver %s -volume %s", shellQuote(backendInfoObject.getSshBackendDestination()), shellQuote(svmName), shellQuote(shareName))+"|grep \"Space Guarantee Style\"|awk '{print$4}'";
        log.debug(maskPassword(cmd, shellQuote(backendInfoObject.getSshPassword())));
        String[] cmdSet = {"/bin/sh","-c",cmd};

        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec(cmdSet, sshEnvironment(backendInfoObject.getSshPassword()));
        InputStream is = process.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        OutputStream os = process.getOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(os);
        BufferedWriter bw = new BufferedWriter(osw);

        Scanner scanner = new Scanner(br);
        String line = "";
        Boolean result = false;

        //Must use next()
        line = scanner.hasNext() ? scanner.next().trim() : "";
        log.debug("line : {}",line);
        if(line.equals("volume"))
            result = true;

        // The process is destroyed without waiting for it to exit.
        process.destroy();
        return result;
    }

    public Boolean checkNfsGraceTimeOut15(String shareName, String svmName, String hostName)throws IOException{
        BackendInfoObject backendInfoObject = new BackendInfoObject(backendInfoRepository.findBackendInfo(hostName));

        // awk prints the seventh field of the grace timeout line. Example: "NFSv4 Grace Timeout
        // Value (in secs): 15" gives NFSv4, Grace, Timeout, Value, (in, secs):, 15, so the method
        // returns true only for exactly 15.
        String cmd = String.format("sshpass -e ssh -o UserKnownHostsFile=/dev/null -o StrictHostKeyChecking=no %s nfs show -vserver %s", shellQuote(backendInfoObject.getSshBackendDestination()), shellQuote(svmName), shellQuote(shareName))+"|grep \"NFSv4 Grace Timeout Value\"|awk '{print $7}'";
        log.debug(maskPassword(cmd, shellQuote(backendInfoObject.getSshPassword())));
        String[] cmdSet = {"/bin/sh","-c",cmd};

        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec(cmdSet, sshEnvironment(backendInfoObject.getSshPassword()));
        InputStream is = process.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        OutputStream os = process.getOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(os);
        BufferedWriter bw = new BufferedWriter(osw);

        Scanner scanner = new Scanner(br);
        String line = "";
        Boolean result = false;

        //Must use next()
        line = scanner.hasNext() ? scanner.next().trim() : "";
        log.debug("line : {}",line);
        if(line.equals("15"))
            result = true;

        process.destroy();
        return result;
    }
}
