#!/usr/bin/env python3
"""Plain stand-in for the CTI server behind the com API URL of jp.co.bravino.a9softphoneapi
(A9SoftPhoneUtil.setComApiUrl), which can't be had here. Python 3 standard library only.

HTTP on --port; any path takes the form POSTs of A9SoftPhoneUtil, "cmd" naming the function, and
answers JSON from the members (--members) and talks it keeps in memory:
  MembAuth        idcode, pass, type -> sid (the member's session), sip_username, pass, server, port,
                  po_now; result 2 without them, 1 for a wrong member, password or type
  RegSipInfo      from_idcode -> to_idcode (is_livechat): a new talk, state 0 (waiting for the
                  callee) -> id, tel (SIP user of the "memb" party), tel2 (the other's); result 3
                  for an unknown callee, 5 when the member has no points left
  GetWaitingInfo  idcode: the newest talk waiting for that callee -> cti_com_id, from_idcode,
                  from_tel, to_tel, is_livechat; result 1 when none waits
  StateChange     id, next=1: the callee is ready (state 0 -> 1); next=6: the callee declines
                  (the talk ends, state 2); result 3 when the talk is not in that state for it
  SearchTalk      id -> talking_now (1 while the talk lives, 0 once ended), state (0 waiting,
                  1 ready, 2 talking; once ended 1 not dialled, 2 declined, 9 talk ended),
                  talk_sec, po_now and my_po_new (the asking member's points); result 1 if unknown
Every call but MembAuth needs auth_idcode and the sid of its MembAuth (result 1 otherwise).
A talk is charged one point a second, taken from its "memb" party when it ends.

Control (what the PBX would report), GET: /stub/connect?id= (both legs connected: state 1 -> 2),
/stub/end?id= (the call ended), /stub/state (JSON of members, talks and the calls received).

Usage: cti.py [--port 8180] --members "idcode:pass:type:sip_user:sip_pass:points,..."
              [--sip sip.callhost.example:5070]
"""
import argparse, json, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

lock = threading.RLock()
members, talks, log = {}, {}, []
sip = ["", ""]


def party(p, talk=None):
    """The member whose auth_idcode and sid match a MembAuth session (and who is in talk)."""
    m = members.get(p.get("auth_idcode", ""))
    if not m or not m["sid"] or m["sid"] != p.get("sid"):
        return None
    if talk and p["auth_idcode"] not in (talk["from_idcode"], talk["to_idcode"]):
        return None
    return m


def end(talk, state):
    talk["talking_now"] = "0"
    if talk["start"]:
        talk["talk_sec"] = int(time.time() - talk["start"])
        memb = members[talk["memb"]]
        memb["po"] = max(0, memb["po"] - talk["talk_sec"])
    talk["state"] = state


def com_api(p):
    cmd = p.get("cmd", "")
    if cmd == "MembAuth":
        if not all(p.get(k) for k in ("idcode", "pass", "type")):
            return {"result": "2"}
        m = members.get(p["idcode"])
        if not m or m["pass"] != p["pass"] or m["type"] != p["type"]:
            return {"result": "1"}
        m["sid"] = m["sid"] or uuid.uuid4().hex
        return {"result": "0", "sid": m["sid"], "sip_username": m["sip_user"],
                "pass": m["sip_pass"], "server": sip[0], "port": sip[1], "po_now": str(m["po"])}
    if cmd not in ("RegSipInfo", "GetWaitingInfo", "StateChange", "SearchTalk"):
        return {"result": "9"}
    me = party(p)
    if me is None:
        return {"result": "1"}
    if cmd == "RegSipInfo":
        frm, to = members.get(p.get("from_idcode")), members.get(p.get("to_idcode"))
        if frm is not me:
            return {"result": "1"}
        if not to:
            return {"result": "3"}
        memb = frm if frm["type"] == "memb" else to
        if memb["type"] == "memb" and memb["po"] <= 0:
            return {"result": "5"}
        tid = str(len(talks) + 1)
        talks[tid] = {"cti_com_id": tid, "from_idcode": frm["idcode"], "to_idcode": to["idcode"],
                      "from_tel": frm["sip_user"], "to_tel": to["sip_user"],
                      "is_livechat": p.get("is_livechat", "0"), "state": "0",
                      "talking_now": "1", "talk_sec": "0", "start": 0, "memb": memb["idcode"]}
        other = to if memb is frm else frm
        return {"result": "0", "id": tid, "tel": memb["sip_user"], "tel2": other["sip_user"],
                "is_livechat": talks[tid]["is_livechat"]}
    if cmd == "GetWaitingInfo":
        waiting = [t for t in talks.values() if t["to_idcode"] == p.get("idcode")
                   and t["to_idcode"] == me["idcode"] and t["talking_now"] == "1"
                   and t["state"] == "0"]
        if not waiting:
            return {"result": "1"}
        t = waiting[-1]
        return dict({k: t[k] for k in ("cti_com_id", "from_idcode", "to_idcode", "from_tel",
                                       "to_tel", "is_livechat", "state")}, result="0")
    talk = talks.get(p.get("id", ""))
    if talk is None or party(p, talk) is None:
        return {"result": "1" if cmd == "SearchTalk" else "3"}
    if cmd == "StateChange":
        callee = p["auth_idcode"] == talk["to_idcode"] and talk["talking_now"] == "1"
        if p.get("next") == "1" and callee and talk["state"] == "0":
            talk["state"] = "1"
        elif p.get("next") == "6" and callee and talk["state"] in ("0", "1"):
            end(talk, "2")
        else:
            return {"result": "3"}
        return {"result": "0"}
    return dict({k: v for k, v in talk.items() if k not in ("start", "memb")}, result="0",
                talk_sec=str(talk["talk_sec"]), po_now=str(me["po"]), my_po_new=str(me["po"]))


def control(path, q):
    talk = talks.get(q.get("id", ""))
    if path == "/stub/state":
        return {"members": {i: {k: v for k, v in m.items() if k != "pass"}
                            for i, m in members.items()}, "talks": talks, "log": log}
    if talk is None or talk["talking_now"] != "1":
        return {"result": "1"}
    if path == "/stub/connect" and talk["state"] == "1":
        talk.update(state="2", start=time.time())
    elif path == "/stub/end":
        end(talk, "9" if talk["start"] else "1")
    else:
        return {"result": "1"}
    return {"result": "0"}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def reply(self, obj):
        body = json.dumps(obj).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        with lock:
            self.reply(control(url.path, {k: v[0] for k, v in parse_qs(url.query).items()}))

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        p = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        with lock:
            log.append(p.get("cmd", ""))
            self.reply(com_api(p))


def main():
    ap = argparse.ArgumentParser(description="Plain stand-in for the CTI server")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8180)
    ap.add_argument("--members", required=True)
    ap.add_argument("--sip", default="sip.callhost.example:5070")
    args = ap.parse_args()
    sip[:] = args.sip.rsplit(":", 1)
    for entry in filter(None, args.members.split(",")):
        idcode, pw, typ, sip_user, sip_pass, po = entry.split(":")
        members[idcode] = {"idcode": idcode, "pass": pw, "type": typ, "sip_user": sip_user,
                           "sip_pass": sip_pass, "po": int(po), "sid": ""}
    print("cti: on %s:%d" % (args.host, args.port), flush=True)
    ThreadingHTTPServer((args.host, args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
