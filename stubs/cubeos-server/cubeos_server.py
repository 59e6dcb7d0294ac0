#!/usr/bin/env python3
"""Stand-in for the appliance's configuration daemon (CubeOS).

On the appliance the daemon applies network, SSH, share, backup and time zone settings to the
machine; it is not rebuilt. This stand-in only keeps them: each connection brings one CubeOSConfig
as one line of JSON, every section it carries is merged into config.yml in the config folder
(read and written as YAML with Debian's python3-yaml), and the answer is one line of JSON with a
status for each section applied.
"""
import argparse
import json
import os
import socketserver
import threading

import yaml

# section of a CubeOSConfig -> its status in the CubeOSConfigResponse
SECTIONS = {
    "lanConfig": "lANConfigStatus",
    "wirelessLANConfig": "wirelessLANConfigStatus",
    "sshConfig": "sshConfigStatus",
    "smbConfig": "smbConfigStatus",
    "backupConfig": "backupConfigStatus",
    "timezoneConfig": "timezoneConfigStatus",
}
lock = threading.Lock()


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        line = self.rfile.readline()
        if not line.strip():
            return
        request = json.loads(line)
        response = {"id": request.get("id")}
        path = os.path.join(self.server.config_folder, "config.yml")
        with lock:
            config = {}
            if os.path.exists(path):
                with open(path, encoding="utf-8") as f:
                    config = yaml.safe_load(f) or {}
            for section, status in SECTIONS.items():
                if request.get(section) is not None:
                    config[section] = request[section]
                    response[status] = "OK"
            os.makedirs(self.server.config_folder, exist_ok=True)
            with open(path + ".tmp", "w", encoding="utf-8") as f:
                yaml.safe_dump(config, f, default_flow_style=False, sort_keys=False)
            os.replace(path + ".tmp", path)
        self.wfile.write((json.dumps(response) + "\n").encode("utf-8"))


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=9137)
    parser.add_argument("--config", default="data/cubeos", help="folder of config.yml")
    args = parser.parse_args()
    with Server((args.host, args.port), Handler) as server:
        server.config_folder = args.config
        print(f"CubeOS stand-in on {args.host}:{args.port}, config {args.config}/config.yml", flush=True)
        server.serve_forever()


if __name__ == "__main__":
    main()
