#!/usr/bin/env python3
# Stand-in for a NetApp ONTAP cluster, a storage server that can't be had here. On 127.0.0.1 at port
# $ONTAP_PORT (default 18080) it serves the REST calls the service makes and, for stubs/bin/sshpass, the
# cluster-shell commands it sends, over one state seeded from stubs/ontap.json (uuids made at start).
#   server:        python3 stubs/ontap.py
#   cluster shell: SSHPASS=PASSWORD ontap.py -e ssh [-o OPTION].. USER@HOST [COMMAND]   (what stubs/bin/sshpass runs)
import base64, fnmatch, json, os, sys, threading, urllib.error, urllib.request, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

PORT = int(os.environ.get("ONTAP_PORT", "18080"))
COMMANDS = ("volume show", "volume modify", "volume efficiency undo", "nfs show", "nfs modify",
            "vserver cifs users-and-groups local-user delete", "vserver cifs share access-control create")


def basic(user, password):
    return "Basic " + base64.b64encode(f"{user}:{password}".encode()).decode()


def dig(record, dotted):
    for part in dotted.split("."):
        record = record.get(part) if isinstance(record, dict) else None
    return record


def merge(record, changes):
    for key, value in changes.items():
        if isinstance(value, dict) and isinstance(record.get(key), dict):
            merge(record[key], value)
        else:
            record[key] = value


def find(path, name, svm=None):
    return next((r for r in STATE[path] if r["name"] == name and (svm is None or r["svm"]["name"] == svm)), None)


def shell(line):
    words = line.split()
    i = next((n for n, w in enumerate(words) if w.startswith("-")), len(words))
    command, opts = " ".join(words[:i]), dict(zip(words[i::2], words[i + 1::2]))
    if not command:
        return ""
    if command not in COMMANDS:
        return f'Error: "{command}" is not a recognized command\n'
    svm = find("/api/svm/svms", opts.get("-vserver"))
    if svm is None:
        return f'Error: Vserver "{opts.get("-vserver")}" does not exist.\n'
    if command == "nfs show":
        return (f"Vserver: {svm['name']}\nNFSv4 Grace Timeout Value (in secs): {svm['nfs']['v4_grace_seconds']}\n"
                f"NFSv4 Lease Timeout Value (in secs): {svm['nfs']['v4_lease_seconds']}\n")
    if command == "nfs modify":
        svm["nfs"].update(v4_grace_seconds=int(opts["-v4-grace-seconds"]), v4_lease_seconds=int(opts["-v4-lease-seconds"]))
        return ""
    if command == "vserver cifs users-and-groups local-user delete":
        gone = [u for u in svm["local_users"] if fnmatch.fnmatchcase(u, opts["-user-name"])]
        svm["local_users"] = [u for u in svm["local_users"] if u not in gone]
        return f"{len(gone)} entries were deleted.\n"
    if command == "vserver cifs share access-control create":
        share = find("/api/protocols/cifs/shares", opts.get("-share"), svm["name"])
        if share is None:
            return f'Error: Share "{opts.get("-share")}" does not exist on Vserver "{svm["name"]}".\n'
        share["acls"].append({"user_or_group": opts["-user-or-group"], "permission": opts["-permission"].lower()})
        return ""
    volume = find("/api/storage/volumes", opts.get("-volume"), svm["name"])
    if volume is None:
        return f'Error: Volume "{opts.get("-volume")}" in Vserver "{svm["name"]}" does not exist.\n'
    if command == "volume show":
        return (f"Vserver Name: {svm['name']}\nVolume Name: {volume['name']}\n"
                f"Space Guarantee Style: {volume['guarantee']['type']}\n")
    if command == "volume modify":
        volume["guarantee"]["type"] = opts["-space-guarantee"]
        return f"Volume modify successful on volume {volume['name']} of Vserver {svm['name']}.\n"
    return f'Efficiency undo started on volume "{volume["name"]}" of Vserver "{svm["name"]}".\n'


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_request(self):
        if self.headers.get("Authorization") != basic(USER["name"], USER["password"]):
            return self.reply(401, {"error": {"message": "not authorized"}})
        url = urlsplit(self.path)
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or "null")
        with LOCK:
            if url.path == "/ssh":
                return self.reply(200, {"output": shell(body)})
            records = STATE.get(url.path)
            if records is not None and self.command == "GET":
                query = [(k, v) for k, v in parse_qsl(url.query, keep_blank_values=True) if k != "fields"]
                found = [r for r in records if all(str(dig(r, k)) == v for k, v in query)]
                return self.reply(200, {"records": found, "num_records": len(found)})
            if records is not None and self.command == "POST":
                body["uuid"] = str(uuid.uuid4())
                records.append(body)
                return self.reply(201, {"num_records": 1, "records": [body]})
            path, _, key = url.path.rpartition("/")
            record = next((r for r in STATE.get(path, []) if r["uuid"] == key), None)
            if record is None:
                return self.reply(404, {"error": {"message": "entry doesn't exist", "code": "4"}})
            if self.command == "PATCH":
                merge(record, body)
            elif self.command == "DELETE":
                STATE[path].remove(record)
            return self.reply(200, record if self.command == "GET" else {})

    do_GET = do_POST = do_PATCH = do_DELETE = handle_request


def ssh(args):
    password, args = os.environ.get("SSHPASS", ""), args[2:]
    while args[0] == "-o":
        args = args[2:]
    user, host = args[0].split("@")

    def run(line):
        request = urllib.request.Request(f"http://{host}:{PORT}/ssh", json.dumps(line).encode(),
                                         {"Authorization": basic(user, password), "Content-Type": "application/json"})
        try:
            return json.load(urllib.request.urlopen(request))["output"]
        except urllib.error.HTTPError:
            sys.stderr.write("Permission denied, please try again.\n")
            sys.exit(5)

    if len(args) > 1:
        return sys.stdout.write(run(" ".join(args[1:])))
    run("")
    prompt, out = "cluster1::> ", ""
    while True:
        sys.stdout.write(out + prompt)
        sys.stdout.flush()
        line = sys.stdin.readline()
        if not line or line.strip() == "exit":
            return
        if line.strip() == "set -privilege advanced":
            sys.stdout.write("Warning: These advanced commands are potentially dangerous; use them only when directed to"
                             " do so.\nDo you want to continue? {y|n}: ")
            sys.stdout.flush()
            if sys.stdin.readline().strip() == "y":
                prompt = "cluster1::*> "
            out = "\n"
        else:
            out = run(line.strip()) + "\n"


if __name__ == "__main__":
    if len(sys.argv) > 1:
        ssh(sys.argv[1:])
    else:
        STATE = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "ontap.json")))
        USER, LOCK = STATE.pop("user"), threading.Lock()
        for path, records in STATE.items():
            for record in records:
                record["uuid"] = str(uuid.uuid4())
                if "svm" in record:
                    record["svm"]["uuid"] = find("/api/svm/svms", record["svm"]["name"])["uuid"]
        server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
        print(f"ONTAP stand-in on 127.0.0.1:{PORT}", flush=True)
        server.serve_forever()
