#!/usr/bin/env python3
# Plain stand-in for the SIP PBX (an Asterisk) that the app registers with and calls through,
# which can't be had here. Python 3 standard library only.
#
# SIP over TCP (RFC 3261), several connections at once:
#  - REGISTER: challenged with 401 and a fresh nonce (Digest, MD5, realm "asterisk", qop=auth),
#    then checked against the --users table; a wrong answer gets 403. Expires 0 unregisters.
#  - INVITE from a client to any number: 100 Trying, then 200 OK with an SDP answer choosing the
#    first offered payload type it supports (0 PCMU, 10 L16, 110 speex). The RTP packets that
#    reach its UDP port (named in the SDP) are echoed back to their sender. It notes the DTMF
#    keys it hears: RFC 2833 events (payload 101) and, on PCMU, in-band tones (Goertzel).
#  - BYE, CANCEL, OPTIONS from a client are answered; ACK is taken.
#  - on request (control port) it calls a registered user, on that user's own TCP connection, or
#    ends that user's call.
#
# Control: one command a line on the --control TCP port; each gets one line back.
#   call <user> <from>   INVITE the registered <user> as <from>         -> OK <call-id>
#   bye <user>           end <user>'s call: BYE once answered, CANCEL while it rings -> OK
#   options <user>       send OPTIONS to the registered <user>          -> OK
#   silent on|off        stop answering requests (a stalled server), or answer again -> OK
#   state                JSON: registrations, calls (with RTP packet counts and DTMF keys heard)
#                        and the log of SIP methods and statuses seen ("recv REGISTER", ...)
# Errors answer "ERR <reason>".
#
# Usage: sipserver.py [--host 127.0.0.1] [--port 5060] [--control 5061] [--users "1001:pass,..."]

import argparse
import hashlib
import json
import math
import os
import re
import socket
import socketserver
import threading
import types

REALM = "asterisk"
SUPPORTED = (0, 10, 110)
RTPMAP = {0: "PCMU/8000", 10: "L16/8000", 110: "speex/8000", 101: "telephone-event/8000"}
COMPACT = {"v": "Via", "f": "From", "t": "To", "i": "Call-ID", "m": "Contact",
           "l": "Content-Length", "c": "Content-Type"}

lock = threading.RLock()
users = {}          # user -> password
nonces = set()      # nonces handed out and not used yet
registrations = {}  # user -> {"conn", "contact", "expires"}
calls = []          # Call objects, ended ones included
log = []
server_port = 5060
silent = False
KEYS = "0123456789*#"
LOW, HIGH = (697, 770, 852, 941), (1209, 1336, 1477)
PAD = ("123", "456", "789", "*0#")


def ulaw(b):
    b = ~b & 0xff
    t = (((b & 0x0f) << 3) + 0x84) << ((b & 0x70) >> 4)
    return 0x84 - t if b & 0x80 else t - 0x84


def goertzel(x, f):
    c, s1, s2 = 2 * math.cos(2 * math.pi * f / 8000), 0.0, 0.0
    for v in x:
        s1, s2 = v + c * s1 - s2, s1
    return s1 * s1 + s2 * s2 - c * s1 * s2


def tone_key(payload):
    """The DTMF key of a 20 ms PCMU frame that carries one, else None."""
    x = [ulaw(b) for b in payload[:160]]
    energy = sum(v * v for v in x) * len(x)
    if energy == 0:
        return None
    lo = max(LOW, key=lambda f: goertzel(x, f))
    hi = max(HIGH, key=lambda f: goertzel(x, f))
    if goertzel(x, lo) + goertzel(x, hi) < 0.3 * energy:
        return None
    return PAD[LOW.index(lo)][HIGH.index(hi)]


def md5(s):
    return hashlib.md5(s.encode()).hexdigest()


def rand_hex(n=16):
    return os.urandom(n // 2).hex()


def note(entry):
    with lock:
        log.append(entry)


class Msg:
    """A SIP message: start line, headers in order (canonical names) and body."""

    def __init__(self, text):
        head, _, self.body = text.partition("\r\n\r\n")
        lines = head.split("\r\n")
        self.start = lines[0]
        self.headers = []
        for line in lines[1:]:
            name, _, value = line.partition(":")
            name = name.strip()
            name = COMPACT.get(name.lower(), name)
            self.headers.append((name, value.strip()))
        parts = self.start.split(" ", 2)
        self.is_request = not self.start.startswith("SIP/2.0")
        if self.is_request:
            self.method, self.uri = parts[0], parts[1]
        else:
            self.status, self.reason = int(parts[1]), parts[2] if len(parts) > 2 else ""
        cseq = self.get("CSeq").split()
        self.cseq = int(cseq[0]) if cseq else 0
        self.cseq_method = cseq[1] if len(cseq) > 1 else ""

    def get(self, name, default=""):
        for n, v in self.headers:
            if n.lower() == name.lower():
                return v
        return default

    def all(self, name):
        return [v for n, v in self.headers if n.lower() == name.lower()]


def uri_of(value):
    m = re.search(r"<([^>]*)>", value)
    return m.group(1) if m else value.split(";")[0].strip()


def user_of(value):
    m = re.match(r"sips?:([^@;>]*)@", uri_of(value))
    return m.group(1) if m else ""


def tag_of(value):
    m = re.search(r";\s*tag=([^;>\s,]+)", value)
    return m.group(1) if m else ""


def digest_params(value):
    return {k.lower(): (q if q else t) for k, q, t in
            re.findall(r'(\w+)\s*=\s*(?:"([^"]*)"|([^\s,]+))', value)}


def parse_sdp(body):
    """(ip, port, [payload types]) of the audio of an SDP body."""
    ip, port, pts = None, 0, []
    for line in body.splitlines():
        if line.startswith("c=IN IP4 "):
            ip = line[9:].split("/")[0].strip()
        elif line.startswith("m=audio "):
            f = line.split()
            port, pts = int(f[1]), [int(x) for x in f[3:] if x.isdigit()]
    return ip, port, pts


def make_sdp(ip, port, pts):
    maps = "".join("a=rtpmap:%d %s\r\n" % (pt, RTPMAP[pt]) for pt in pts if pt in RTPMAP)
    return ("v=0\r\no=- %d 1 IN IP4 %s\r\ns=sipserver\r\nc=IN IP4 %s\r\nt=0 0\r\n"
            "m=audio %d RTP/AVP %s\r\n%sa=sendrecv\r\n"
            % (int.from_bytes(os.urandom(3), "big"), ip, ip, port,
               " ".join(str(p) for p in pts), maps))


class Call:
    """One call between a registered client and the server, with its RTP echo."""

    def __init__(self, conn, user, peer, direction, call_id):
        self.conn, self.user, self.peer, self.direction = conn, user, peer, direction
        self.call_id = call_id
        self.state = "calling"
        self.payload = None
        self.remote_rtp = None
        self.rtp_in = self.rtp_out = 0
        self.dtmf, self.last_event, self.last_tone = [], None, None
        self.local_tag = rand_hex()
        self.local = self.remote = self.target = ""   # dialog: our From, their To, their URI
        self.cseq = 1
        self.invite_branch = ""
        self.status = None
        self.rtp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.rtp.bind((conn.local_ip, 0))
        self.rtp.settimeout(0.5)
        self.rtp_port = self.rtp.getsockname()[1]
        threading.Thread(target=self.echo, daemon=True).start()

    def echo(self):
        while self.state not in ("ended", "cancelled", "rejected"):
            try:
                data, addr = self.rtp.recvfrom(2048)
            except socket.timeout:
                continue
            except OSError:
                break
            self.rtp_in += 1
            self.hear(data)
            try:
                self.rtp.sendto(data, addr)
                self.rtp_out += 1
            except OSError:
                pass
        self.rtp.close()

    def hear(self, data):
        """Notes a DTMF key: one per RFC 2833 event (its packets share a timestamp), one per tone."""
        if len(data) <= 12:
            return
        pt, ts = data[1] & 0x7f, data[4:8]
        if pt == 101 and data[12] < len(KEYS) and ts != self.last_event:
            self.last_event = ts
            self.dtmf.append(KEYS[data[12]])
        elif pt == 0:
            key = tone_key(data[12:])
            if key and key != self.last_tone:
                self.dtmf.append(key)
            self.last_tone = key

    def finish(self, state):
        self.state = state

    def as_json(self):
        return {"call_id": self.call_id, "user": self.user, "peer": self.peer,
                "direction": self.direction, "state": self.state, "status": self.status,
                "payload": self.payload, "rtp_port": self.rtp_port,
                "remote_rtp": self.remote_rtp, "rtp_in": self.rtp_in, "rtp_out": self.rtp_out,
                "dtmf": self.dtmf}


def find_call(call_id):
    with lock:
        for c in calls:
            if c.call_id == call_id:
                return c
    return None


def active_call(user):
    with lock:
        for c in reversed(calls):
            if c.user == user and c.state in ("calling", "ringing", "established"):
                return c
    return None


class SipHandler(socketserver.BaseRequestHandler):
    """One client TCP connection."""

    def setup(self):
        self.send_lock = threading.Lock()
        self.local_ip = self.request.getsockname()[0]

    def via(self):
        return "SIP/2.0/TCP %s:%d;branch=z9hG4bK%s" % (self.local_ip, server_port, rand_hex())

    def contact(self, user):
        return "<sip:%s@%s:%d;transport=tcp>" % (user, self.local_ip, server_port)

    def send(self, start, headers, body=""):
        text = start + "\r\n" + "".join("%s: %s\r\n" % h for h in headers)
        text += "Content-Length: %d\r\n\r\n%s" % (len(body.encode()), body)
        with self.send_lock:
            self.request.sendall(text.encode())

    def respond(self, req, status, reason, extra=(), body="", to_tag=None):
        to = req.get("To")
        if to_tag and not tag_of(to):
            to += ";tag=" + to_tag
        headers = [("Via", v) for v in req.all("Via")]
        headers += [("From", req.get("From")), ("To", to), ("Call-ID", req.get("Call-ID")),
                    ("CSeq", req.get("CSeq")), ("Server", "sipserver")] + list(extra)
        note("send %d %s" % (status, req.cseq_method))
        self.send("SIP/2.0 %d %s" % (status, reason), headers, body)

    def request_to(self, call, method, cseq, body="", branch=None, extra=()):
        """A request from the server inside call's dialog."""
        via = self.via() if branch is None else \
            "SIP/2.0/TCP %s:%d;branch=%s" % (self.local_ip, server_port, branch)
        headers = [("Via", via), ("Max-Forwards", "70"), ("From", call.local),
                   ("To", call.remote), ("Call-ID", call.call_id),
                   ("CSeq", "%d %s" % (cseq, method))] + list(extra)
        note("send %s" % method)
        self.send("%s %s SIP/2.0" % (method, call.target), headers, body)
        return via

    # -- reading

    def handle(self):
        buf = b""
        try:
            while True:
                data = self.request.recv(65536)
                if not data:
                    break
                buf += data
                while True:
                    buf = buf.lstrip(b"\r\n")
                    end = buf.find(b"\r\n\r\n")
                    if end < 0:
                        break
                    head = buf[:end].decode(errors="replace")
                    m = re.search(r"^(?:content-length|l)\s*:\s*(\d+)", head, re.I | re.M)
                    total = end + 4 + (int(m.group(1)) if m else 0)
                    if len(buf) < total:
                        break
                    text, buf = buf[:total].decode(errors="replace"), buf[total:]
                    self.dispatch(Msg(text))
        except OSError:
            pass
        finally:
            self.closed()

    def closed(self):
        with lock:
            for user in [u for u, r in registrations.items() if r["conn"] is self]:
                del registrations[user]
            for c in calls:
                if c.conn is self and c.state not in ("ended", "cancelled", "rejected"):
                    c.finish("ended")

    def dispatch(self, msg):
        if not msg.is_request:
            note("recv %d %s" % (msg.status, msg.cseq_method))
            self.response(msg)
            return
        note("recv %s" % msg.method)
        if silent:
            return
        handler = getattr(self, "on_" + msg.method.lower(), None)
        if handler:
            handler(msg)
        elif msg.method != "ACK":
            self.respond(msg, 501, "Not Implemented")

    # -- requests from the client

    def on_register(self, req):
        auth = req.get("Authorization")
        if not auth:
            nonce = rand_hex(32)
            with lock:
                nonces.add(nonce)
            self.respond(req, 401, "Unauthorized", [(
                "WWW-Authenticate",
                'Digest realm="%s", nonce="%s", algorithm=MD5, qop="auth"' % (REALM, nonce))])
            return
        p = digest_params(auth[len("Digest"):])
        user, nonce = p.get("username", ""), p.get("nonce", "")
        with lock:
            known = nonce in nonces
            nonces.discard(nonce)
        ok = known and user in users and user == user_of(req.get("To")) \
            and p.get("realm") == REALM
        if ok:
            ha1 = md5("%s:%s:%s" % (user, REALM, users[user]))
            ha2 = md5("REGISTER:%s" % p.get("uri", ""))
            if p.get("qop"):
                want = md5("%s:%s:%s:%s:%s:%s" % (ha1, nonce, p.get("nc", ""),
                                                  p.get("cnonce", ""), p["qop"], ha2))
            else:
                want = md5("%s:%s:%s" % (ha1, nonce, ha2))
            ok = want == p.get("response")
        if not ok:
            self.respond(req, 403, "Forbidden")
            return
        contact = req.get("Contact")
        m = re.search(r";\s*expires=(\d+)", contact)
        expires = int(m.group(1)) if m else int(req.get("Expires", "3600"))
        with lock:
            if expires == 0:
                registrations.pop(user, None)
            else:
                registrations[user] = {"conn": self, "contact": uri_of(contact),
                                       "expires": expires}
        extra = [("Contact", "<%s>;expires=%d" % (uri_of(contact), expires))] if expires else []
        self.respond(req, 200, "OK", extra + [("Expires", str(expires))])

    def on_invite(self, req):
        call = find_call(req.get("Call-ID"))
        if call:                                    # re-INVITE: same media
            self.respond(req, 200, "OK", [("Contact", self.contact(call.peer)),
                                          ("Content-Type", "application/sdp")],
                         make_sdp(self.local_ip, call.rtp_port, [call.payload]),
                         to_tag=call.local_tag)
            return
        self.respond(req, 100, "Trying")
        ip, port, pts = parse_sdp(req.body)
        chosen = next((pt for pt in pts if pt in SUPPORTED), None)
        if chosen is None or not ip:
            self.respond(req, 488, "Not Acceptable Here")
            return
        call = Call(self, user_of(req.get("From")), user_of(req.get("To")), "from_client",
                    req.get("Call-ID"))
        call.payload, call.remote_rtp = chosen, [ip, port]
        call.local = req.get("To") + ";tag=" + call.local_tag
        call.remote = req.get("From")
        call.target = uri_of(req.get("Contact")) or uri_of(req.get("From"))
        with lock:
            calls.append(call)
        answer = [chosen] + ([101] if 101 in pts else [])
        self.respond(req, 200, "OK", [("Contact", self.contact(call.peer)),
                                      ("Content-Type", "application/sdp")],
                     make_sdp(self.local_ip, call.rtp_port, answer), to_tag=call.local_tag)

    def on_ack(self, req):
        call = find_call(req.get("Call-ID"))
        if call and call.state == "calling":
            call.state = "established"

    def on_bye(self, req):
        call = find_call(req.get("Call-ID"))
        if not call:
            self.respond(req, 481, "Call/Transaction Does Not Exist")
            return
        self.respond(req, 200, "OK")
        call.finish("ended")

    def on_cancel(self, req):
        # calls to the server are answered at once, so there is never anything left to cancel
        call = find_call(req.get("Call-ID"))
        if call:
            self.respond(req, 200, "OK")
        else:
            self.respond(req, 481, "Call/Transaction Does Not Exist")

    def on_options(self, req):
        self.respond(req, 200, "OK", [("Allow", "INVITE, ACK, CANCEL, BYE, OPTIONS")])

    # -- responses from the client

    def response(self, resp):
        call = find_call(resp.get("Call-ID"))
        if not call or resp.cseq_method != "INVITE" or call.direction != "to_client":
            if call and resp.cseq_method == "BYE" and resp.status >= 200:
                call.finish("ended")
            return
        if resp.status < 200:
            if resp.status == 180:
                call.state = "ringing"
            return
        call.status = resp.status
        if resp.status < 300:
            call.remote = resp.get("To")
            call.target = uri_of(resp.get("Contact")) or call.target
            ip, port, pts = parse_sdp(resp.body)
            call.payload = next((pt for pt in pts if pt in SUPPORTED), None)
            call.remote_rtp = [ip, port]
            self.request_to(call, "ACK", resp.cseq)
            call.state = "established"
        else:
            saved = call.remote
            call.remote = resp.get("To")            # ACK of a failure: the INVITE's branch
            self.request_to(call, "ACK", resp.cseq, branch=call.invite_branch)
            call.remote = saved
            call.finish("cancelled" if resp.status == 487 else "rejected")

    # -- requests from the server (control)

    def call_user(self, user, frm, contact):
        host = self.local_ip
        call = Call(self, user, frm, "to_client", "%s@%s" % (rand_hex(24), host))
        call.local = "<sip:%s@%s>;tag=%s" % (frm, host, call.local_tag)
        call.remote = "<sip:%s@%s>" % (user, host)
        call.target = contact
        call.invite_branch = "z9hG4bK" + rand_hex()
        with lock:
            calls.append(call)
        self.request_to(call, "INVITE", 1, make_sdp(host, call.rtp_port, [0, 10, 110, 101]),
                        branch=call.invite_branch,
                        extra=[("Contact", self.contact(frm)),
                               ("Content-Type", "application/sdp")])
        return call

    def end_call(self, call):
        if call.state == "established":
            call.cseq += 1
            self.request_to(call, "BYE", call.cseq)
        elif call.direction == "to_client":
            self.request_to(call, "CANCEL", 1, branch=call.invite_branch)
        else:
            call.finish("ended")

    def send_options(self, user, contact):
        outside = types.SimpleNamespace(     # a request outside any dialog
            local="<sip:sipserver@%s>;tag=%s" % (self.local_ip, rand_hex()),
            remote="<sip:%s@%s>" % (user, self.local_ip),
            call_id="%s@%s" % (rand_hex(24), self.local_ip), target=contact)
        self.request_to(outside, "OPTIONS", 1)


class ControlHandler(socketserver.StreamRequestHandler):
    def handle(self):
        for raw in self.rfile:
            words = raw.decode(errors="replace").split()
            try:
                answer = self.command(words) if words else "ERR empty"
            except Exception as e:                  # keep the control connection alive
                answer = "ERR %s" % e
            self.wfile.write((answer + "\n").encode())
            self.wfile.flush()

    def command(self, words):
        global silent
        cmd = words[0].lower()
        if cmd == "silent" and len(words) == 2 and words[1] in ("on", "off"):
            silent = words[1] == "on"
            return "OK"
        if cmd == "state":
            with lock:
                return json.dumps({
                    "registrations": {u: {"contact": r["contact"], "expires": r["expires"]}
                                      for u, r in registrations.items()},
                    "calls": [c.as_json() for c in calls],
                    "log": list(log)})
        if cmd in ("call", "bye", "options") and len(words) >= 2:
            with lock:
                reg = registrations.get(words[1])
            if cmd == "call":
                if len(words) < 3:
                    return "ERR usage: call <user> <from>"
                if not reg:
                    return "ERR %s is not registered" % words[1]
                return "OK " + reg["conn"].call_user(words[1], words[2], reg["contact"]).call_id
            if cmd == "bye":
                call = active_call(words[1])
                if not call:
                    return "ERR %s has no call" % words[1]
                call.conn.end_call(call)
                return "OK"
            if not reg:
                return "ERR %s is not registered" % words[1]
            reg["conn"].send_options(words[1], reg["contact"])
            return "OK"
        return "ERR unknown command"


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    global server_port
    ap = argparse.ArgumentParser(description="Plain stand-in for the SIP PBX")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=5060)
    ap.add_argument("--control", type=int, default=5061)
    ap.add_argument("--users", default="1001:1001pass",
                    help='"user:pass,user2:pass2"')
    args = ap.parse_args()
    server_port = args.port
    for pair in filter(None, args.users.split(",")):
        user, _, password = pair.partition(":")
        users[user.strip()] = password
    sip = Server((args.host, args.port), SipHandler)
    control = Server((args.host, args.control), ControlHandler)
    threading.Thread(target=control.serve_forever, daemon=True).start()
    print("sipserver: SIP on %s:%d, control on %s:%d" % (args.host, args.port, args.host,
                                                         args.control), flush=True)
    try:
        sip.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
