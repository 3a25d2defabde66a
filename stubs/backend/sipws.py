"""Plain stand-in for the PBX's SIP-over-WebSocket side (subprotocol "sip"), which can't be had.

Runs inside backend.py, at the websocket_uri that webrtc_alloc_info hands out, and checks the
digest against that account pool. A first INVITE gets 401 with a fresh nonce; an INVITE with a
valid Authorization gets 100, 180 and 200 OK with an SDP answer built from the offer (same
m-lines, its own ice-ufrag/pwd and a host candidate); a wrong digest gets 403, and a Request-URI
not of the form sip:<exten>@DOMAIN gets 404. It takes ACK, and a BYE whose CSeq is above the
INVITE's (one that is not is taken as a retransmission and left unanswered); bye(user) ends a
call from its side. Every call's messages, its Request-URI, extension and Contact are kept in
state["sipws"].
"""
import base64, hashlib, os, re, socket, struct, threading, time

GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
REALM = "asterisk"
DOMAIN = "sip.callhost.example"   # the PBX's domain: webrtc_alloc_info hands it out as sip_uri


def md5(s):
    return hashlib.md5(s.encode()).hexdigest()


class Connection:
    def __init__(self, sock, server):
        self.sock, self.server = sock, server
        self.send_lock = threading.Lock()
        self.nonce = None
        self.call = None   # {"user", "events", "invite": headers of the last INVITE}

    # --- RFC 6455 framing ---------------------------------------------------------------
    def handshake(self):
        data = b""
        while b"\r\n\r\n" not in data:
            chunk = self.sock.recv(4096)
            if not chunk:
                return False
            data += chunk
        headers = dict((k.strip().lower(), v.strip()) for k, v in
                       (line.split(":", 1) for line in data.decode().split("\r\n")[1:] if ":" in line))
        accept = base64.b64encode(hashlib.sha1((headers["sec-websocket-key"] + GUID).encode()).digest())
        reply = ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                 "Sec-WebSocket-Accept: %s\r\n" % accept.decode())
        if "sip" in headers.get("sec-websocket-protocol", ""):
            reply += "Sec-WebSocket-Protocol: sip\r\n"
        self.sock.sendall((reply + "\r\n").encode())
        return True

    def recv_exact(self, n):
        buf = b""
        while len(buf) < n:
            chunk = self.sock.recv(n - len(buf))
            if not chunk:
                raise ConnectionError
            buf += chunk
        return buf

    def recv_frame(self):
        b1, b2 = self.recv_exact(2)
        opcode, n = b1 & 0x0F, b2 & 0x7F
        if n == 126:
            n = struct.unpack(">H", self.recv_exact(2))[0]
        elif n == 127:
            n = struct.unpack(">Q", self.recv_exact(8))[0]
        mask = self.recv_exact(4) if b2 & 0x80 else b"\0\0\0\0"
        payload = bytes(c ^ mask[i % 4] for i, c in enumerate(self.recv_exact(n)))
        return opcode, payload

    def send_frame(self, opcode, payload):
        n = len(payload)
        head = bytes([0x80 | opcode])
        head += bytes([n]) if n < 126 else (bytes([126]) + struct.pack(">H", n) if n < 65536
                                             else bytes([127]) + struct.pack(">Q", n))
        with self.send_lock:
            self.sock.sendall(head + payload)

    def send_sip(self, text):
        self.event("sent " + text.split("\r\n", 1)[0])
        self.send_frame(1, text.encode())

    # --- SIP ---------------------------------------------------------------------------------
    def event(self, what):
        if self.call is not None:
            with self.server.lock:
                self.call["events"].append(what)

    def run(self):
        try:
            if not self.handshake():
                return
            while True:
                opcode, payload = self.recv_frame()
                if opcode == 8:
                    self.send_frame(8, payload[:2])
                    break
                if opcode == 9:
                    self.send_frame(10, payload)
                elif opcode == 1:
                    self.on_sip(payload.decode())
        except (ConnectionError, OSError, ValueError):
            pass
        finally:
            if self.call is not None:
                self.event("socket closed")
                self.call["open"] = False
            self.sock.close()

    def on_sip(self, text):
        head, _, body = text.partition("\r\n\r\n")
        lines = head.split("\r\n")
        method = lines[0].split(" ", 1)[0]
        hdr = {}
        for line in lines[1:]:
            if ":" in line:
                k, v = line.split(":", 1)
                hdr.setdefault(k.strip().lower(), v.strip())
        if self.call is None:
            user = re.search(r"<sip:([^@>]+)@", hdr.get("from", ""))
            self.call = {"user": user.group(1) if user else "", "events": [], "open": True,
                         "connection": self}
            with self.server.lock:
                self.server.state["sipws"].append(self.call)
        self.event("received " + lines[0].split(" sip:")[0] + (" with Authorization" if "authorization" in hdr else ""))
        if method == "INVITE":
            self.call["request_uri"] = lines[0].split(" ")[1]
            exten = re.fullmatch(r"sip:([^@;:]+)@" + re.escape(DOMAIN), self.call["request_uri"])
            if exten is None:
                return self.send_sip(self.response("404 Not Found", hdr))
            self.call["exten"], self.call["invite"] = exten.group(1), hdr
            self.call["contact"] = hdr.get("contact", "")
            if "authorization" not in hdr:
                self.nonce = os.urandom(12).hex()
                self.send_sip(self.response("401 Unauthorized", hdr, [
                    'WWW-Authenticate: Digest realm="%s", nonce="%s", algorithm=MD5' % (REALM, self.nonce)]))
            elif self.digest_ok(hdr["authorization"]):
                self.event("digest valid")
                self.send_sip(self.response("100 Trying", hdr))
                self.send_sip(self.response("180 Ringing", hdr))
                answer = self.answer(body)
                self.send_sip(self.response("200 OK", hdr, ["Content-Type: application/sdp"], answer))
            else:
                self.event("digest invalid")
                self.send_sip(self.response("403 Forbidden", hdr))
        elif method == "BYE":
            if int(hdr.get("cseq", "0").split()[0]) <= int(self.call.get("invite", {}).get("cseq", "0").split()[0]):
                return self.event("BYE taken as a retransmission: CSeq not above the INVITE's")
            self.send_sip(self.response("200 OK", hdr))
        # ACK and responses are only recorded

    def digest_ok(self, auth):
        p = dict(re.findall(r'(\w+)="?([^",]*)"?', auth))
        acc = self.server.state["accounts"].get(p.get("username", ""))
        if acc is None or p.get("nonce") != self.nonce:
            return False
        expect = md5("%s:%s:%s" % (md5("%s:%s:%s" % (p["username"], REALM, acc["pass"])), self.nonce,
                                   md5("INVITE:" + p.get("uri", ""))))
        return p.get("response") == expect

    def response(self, status, hdr, extra=(), body=""):
        lines = ["SIP/2.0 " + status, "Via: " + hdr.get("via", ""), "From: " + hdr.get("from", ""),
                 "To: " + hdr.get("to", "") + ";tag=" + self.server.tag, "Call-ID: " + hdr.get("call-id", ""),
                 "CSeq: " + hdr.get("cseq", "")]
        lines += list(extra)
        lines.append("Content-Length: %d" % len(body.encode()))
        return "\r\n".join(lines) + "\r\n\r\n" + body

    def answer(self, offer):
        ufrag, pwd = os.urandom(4).hex(), os.urandom(12).hex()
        out = ["v=0", "o=- %d 2 IN IP4 127.0.0.1" % int(time.time()), "s=-", "t=0 0"]
        for m in re.split(r"\r?\n(?=m=)", offer)[1:]:
            mlines = [l for l in m.splitlines() if l]
            media, port, proto, *fmts = mlines[0][2:].split()
            mid = next((l[6:] for l in mlines if l.startswith("a=mid:")), media)
            out += ["m=%s %d %s %s" % (media, self.server.rtp_port, proto, " ".join(fmts)),
                    "c=IN IP4 127.0.0.1", "a=mid:" + mid, "a=ice-ufrag:" + ufrag, "a=ice-pwd:" + pwd,
                    "a=fingerprint:sha-256 " + ":".join("%02X" % b for b in os.urandom(32)),
                    "a=setup:active", "a=rtcp-mux", "a=sendrecv"]
            out += [l for l in mlines if l.startswith("a=rtpmap:") or l.startswith("a=fmtp:")]
            out.append("a=candidate:1 1 udp 2130706431 127.0.0.1 %d typ host" % self.server.rtp_port)
        return "\r\n".join(out) + "\r\n"


class SipWsServer:
    def __init__(self, state, lock, host, port):
        self.state, self.lock = state, lock
        self.tag = os.urandom(4).hex()
        state["sipws"] = []
        self.rtp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.rtp.bind((host, 0))
        self.rtp_port = self.rtp.getsockname()[1]
        self.listener = socket.create_server((host, port))

    def serve(self):
        while True:
            sock, _ = self.listener.accept()
            threading.Thread(target=Connection(sock, self).run, daemon=True).start()

    def bye(self, user):
        """Ends the user's open call (every open call for "") from the server's side; False when
        there is none."""
        ended = False
        for call in reversed(self.state["sipws"]):
            if user in ("", call["user"]) and call["open"] and "invite" in call:
                conn, inv = call["connection"], call["invite"]
                conn.send_sip("\r\n".join([
                    "BYE sip:%s@%s SIP/2.0" % (user, DOMAIN), "Via: SIP/2.0/WS 127.0.0.1;branch=z9hG4bK" + os.urandom(4).hex(),
                    "From: " + inv.get("to", "") + ";tag=" + self.tag, "To: " + inv.get("from", ""),
                    "Call-ID: " + inv.get("call-id", ""), "CSeq: 10 BYE", "Content-Length: 0"]) + "\r\n\r\n")
                ended = True
        return ended
