#!/usr/bin/env python3
"""Plain stand-in for the app's backend servers, which can't be had here.

One HTTPS server (the hosts file given to the JVM points every backend host name at this
machine) that answers, from its own state:
  https://sip.provider.example/module/app.php          req=rej_flg: whether the app is turned away
  https://sip.callhost.example/sphone/api_v3/sp_api.php function_name=check_version,
        dummy_alloc_sip_info, webrtc_alloc_info, webrtc_release_info (an account pool)
  https://sip.callserver.example/sipapi/sip_dtmf.php, sip_ping.php, sip_hangup.php
        (kept per extension, so a run can read what the app sent)
  /corner/next (next_url: next_cnt=n counts plays, end_flag=1) and /corner/tran (tran_url page).
It also runs the SIP-over-WebSocket stand-in (sipws.py) at the websocket_uri it hands out.
Control, for runs and tests:  /stub/state (JSON of all it holds) and /stub/config?key=value
(rej_flg, comment, url, version, force_update, play_cnt, codec; wrong_pass=1 hands out a
password that the WebSocket stand-in refuses), /stub/sipws_bye?user=
(the WebSocket stand-in ends that user's call with BYE; without user, every open call).
"""
import argparse, json, ssl, threading, time

import sipws
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

lock = threading.RLock()
state = {
    "config": {"rej_flg": "0", "comment": "", "url": "", "version": "31001", "force_update": "0",
               "play_cnt": "3", "codec": "3", "websocket_uri": "", "wrong_pass": "0"},
    "accounts": {},   # WebRTC pool: username -> {"pass": ..., "out": bool}
    "dial_accounts": [],  # the dialer's pool
    "dtmf": {}, "ping": {}, "hangup": {}, "next": {"requests": [], "plays": 0, "end_flag": 0},
    "tran_visits": 0, "log": [],
}


def alloc():
    for name, acc in sorted(state["accounts"].items()):
        if not acc["out"]:
            return name, acc
    return None, None


def sp_api(p):
    cfg = state["config"]
    fn = p.get("function_name", "")
    if fn == "check_version":
        newer = int(cfg["version"]) > int(p.get("app_version", "0") or 0)
        return {"result": "0", "force_update": cfg["force_update"] if newer else "0",
                "title": "update" if newer else "", "message": "A new version is out" if newer else "",
                "store_url": cfg["url"] or "https://sip.provider.example/store"}
    if fn == "dummy_alloc_sip_info":
        if not state["dial_accounts"]:
            return {"result": "1"}
        return {"result": "0", "sip_username": state["dial_accounts"][0], "sip_codec": cfg["codec"]}
    if fn == "webrtc_alloc_info":
        name, acc = alloc()
        if name is None:
            return {"result": "1"}
        acc["out"] = True
        return {"result": "0", "websocket_uri": cfg["websocket_uri"], "sip_username": name,
                "sip_pass": acc["pass"] + ("-wrong" if cfg["wrong_pass"] == "1" else ""), "sip_uri": sipws.DOMAIN,
                "use_aec": "1", "use_agc": "1", "use_ns": "1"}
    if fn == "webrtc_release_info":
        acc = state["accounts"].get(p.get("sip_username", ""))
        if acc is None or not acc["out"]:
            return {"result": "1"}
        acc["out"] = False
        return {"result": "0"}
    return {"result": "9"}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def reply(self, body, ctype="application/json"):
        data = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(200)
        self.send_header("Content-Type", ctype + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.handle_request({})

    def do_POST(self):
        n = int(self.headers.get("Content-Length", "0") or 0)
        body = self.rfile.read(n).decode() if n else ""
        self.handle_request({k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()})

    def handle_request(self, form):
        url = urlsplit(self.path)
        p = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        p.update(form)
        host = (self.headers.get("Host") or "").split(":")[0]
        path = url.path
        with lock:
            state["log"].append({"t": time.time(), "host": host, "path": path, "params": p})
            cfg = state["config"]
            if path == "/stub/state":
                return self.reply(json.loads(json.dumps(state, default=lambda o: None)))
            if path == "/stub/sipws_bye":
                return self.reply({"result": "0" if sipws_server.bye(p.get("user", "")) else "1"})
            if path == "/stub/config":
                cfg.update(p)
                return self.reply(cfg)
            if path == "/module/app.php" and p.get("req") == "rej_flg":
                return self.reply({"result": "0", "rej_flg": cfg["rej_flg"], "comment": cfg["comment"],
                                   "url": cfg["url"]})
            if path == "/sphone/api_v3/sp_api.php":
                return self.reply(sp_api(p))
            if path.startswith("/sipapi/"):
                exten = p.get("exten", "")
                if path.endswith("sip_dtmf.php"):
                    state["dtmf"].setdefault(exten, []).append(p.get("dtmf", ""))
                elif path.endswith("sip_ping.php"):
                    state["ping"][exten] = time.time()
                elif path.endswith("sip_hangup.php"):
                    state["hangup"][exten] = state["hangup"].get(exten, 0) + 1
                else:
                    return self.reply({"result": "9"})
                return self.reply({"result": "0"})
            if path == "/corner/next":
                nxt = state["next"]
                nxt["requests"].append(p)
                if p.get("end_flag") == "1":
                    nxt["end_flag"] += 1
                    return self.reply({"result": "0"})
                nxt["plays"] += 1
                left = max(int(cfg["play_cnt"]) - int(p.get("next_cnt", "0") or 0), 0)
                return self.reply({"result": 0, "play_cnt": left})
            if path == "/corner/tran":
                state["tran_visits"] += 1
                return self.reply("<html><body>corner finished</body></html>", "text/html")
        self.send_response(404)
        self.send_header("Content-Length", "0")
        self.end_headers()


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--cert", required=True)
    ap.add_argument("--key", required=True)
    ap.add_argument("--accounts", default=",".join("webrtc%02d:pass%02d" % (i, i) for i in range(1, 9)))
    ap.add_argument("--dial-accounts", default="dial01")
    ap.add_argument("--websocket-uri", default="ws://sip.wss.example:8088/ws")
    a = ap.parse_args()
    for item in a.accounts.split(","):
        name, pw = item.split(":", 1)
        state["accounts"][name] = {"pass": pw, "out": False}
    state["dial_accounts"] = a.dial_accounts.split(",")
    state["config"]["websocket_uri"] = a.websocket_uri
    global sipws_server
    sipws_server = sipws.SipWsServer(state, lock, a.host, urlsplit(a.websocket_uri).port)
    threading.Thread(target=sipws_server.serve, daemon=True).start()
    server = ThreadingHTTPServer((a.host, a.port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(a.cert, a.key)
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    print("backend stand-in on https://%s:%d" % (a.host, a.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
