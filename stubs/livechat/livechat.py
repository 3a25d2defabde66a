#!/usr/bin/env python3
"""Plain stand-in for the live-chat server of jp.co.bravino.LiveChatService (MsgCtrler_v2,
LiveDstrCtrler_v2, LiveViewCtrler_v2), which can't be had here. Python 3 standard library only.

Message channel (TCP, --port): text messages, a method line and "Name: value" lines, each ended
by three CRLFs, as MsgCtrler_v2 writes and reads them.
  REGIST (From, Authorization)  -> REGIST_OK, or REGIST_FAILED without a name or password;
                                   anything else before it -> NOT_REGIST
  DISTRIBUTIONSTART (a=video)   -> DISTRIBUTIONSTART_OK with "m=video <port>": a video port of
                                   its own where the sender logs in ("<user>:::") and sends JPEG
                                   frames framed "SS<size:6>:<id:6>:<time:10>SE<bytes>"
  LISTENSTART (To: <sender>)    -> LISTENSTART_OK From: <sender>, with a video port of its own
                                   where the viewer logs in ("<user>::<sender>:") and gets that
                                   sender's frames as "START:<size:6>\\r\\n\\r\\n<bytes>";
                                   LISTENSTART_FAILED while <sender> distributes nothing
  DISTRIBUTIONSTOP, LISTENSTOP  -> *_OK, closing those ports
  LIVETALK_CALL, LIVETALK_ACCEPT, BYE (To: <user>) -> forwarded to <user> (From: the sender) and
                                   answered *_OK From: <user>; *_FAILED if <user> is not there
A closed message channel unregisters its user and closes its ports.

Control (TCP, --control): one line "state" -> one line of JSON: registered users, distributions
and listens (ports, frames in and out, whether their video socket is connected) and a log.

Usage: livechat.py [--host 127.0.0.1] [--port 7000] [--control 7001]
"""
import argparse, json, re, socket, socketserver, threading

lock = threading.RLock()
users, dstrs, listens, log = {}, {}, {}, []
HEADER = re.compile(rb"SS(\d{6}):(\d{6}):(.{10})SE", re.S)


def close(entry):
    entry["open"] = False
    for s in (entry["srv"], entry["conn"]):
        if s:
            try:
                s.shutdown(socket.SHUT_RDWR)
            except OSError:
                pass
            s.close()


def video_port(host, entry, serve):
    """A listening socket for one distribution or listen; serve(sock) runs for each login."""
    srv = socket.socket()
    srv.bind((host, 0))
    srv.listen(1)
    entry.update(port=srv.getsockname()[1], srv=srv, conn=None, open=True)

    def accept():
        while entry["open"]:
            try:
                conn, _ = srv.accept()
            except OSError:
                return
            threading.Thread(target=guarded, args=(serve, conn), daemon=True).start()
    threading.Thread(target=accept, daemon=True).start()


def guarded(serve, conn):
    try:
        serve(conn)
    except OSError:
        pass
    conn.close()


def upload(user, entry, conn):
    buf = b""
    while b":::" not in buf:
        data = conn.recv(65536)
        if not data:
            return
        buf += data
    login, buf = buf.split(b":::", 1)
    if login.decode(errors="replace") != user:
        return
    entry["conn"] = conn
    while True:
        m = HEADER.search(buf)
        if m and len(buf) >= m.end() + int(m.group(1)):
            frame, buf = buf[m.end():m.end() + int(m.group(1))], buf[m.end() + int(m.group(1)):]
            entry["frames_in"] += 1
            with lock:
                viewers = [v for (_, to), v in listens.items() if to == user and v["conn"]]
            for v in viewers:
                try:
                    v["conn"].sendall(b"START:%06d\r\n\r\n" % len(frame) + frame)
                    v["frames_out"] += 1
                except OSError:
                    pass
            continue
        data = conn.recv(65536)
        if not data:
            entry["conn"] = None
            return
        buf += data


def view(viewer, to, entry, conn):
    buf = b""
    while not buf.endswith(b":"):
        data = conn.recv(1024)
        if not data:
            return
        buf += data
    if buf.decode(errors="replace") != "%s::%s:" % (viewer, to):
        return
    entry["conn"] = conn
    while conn.recv(1024):
        pass
    entry["conn"] = None


class MsgHandler(socketserver.BaseRequestHandler):
    name = None

    def send(self, method, **fields):
        text = method + "\r\n" + "".join("%s: %s\r\n" % (k.replace("_", "-"), v)
                                         for k, v in fields.items() if k not in ("m", "a"))
        text += "".join("%s=video %s\r\n" % (k, fields[k]) for k in ("m", "a") if k in fields)
        with lock:
            log.append("send %s %s" % (method, fields.get("To", "")))
        try:
            self.request.sendall((text + "\r\n\r\n").encode())
        except OSError:
            pass

    def handle(self):
        buf = b""
        try:
            while True:
                data = self.request.recv(65536)
                if not data:
                    break
                buf += data
                while b"\r\n\r\n\r\n" in buf:
                    msg, buf = buf.split(b"\r\n\r\n\r\n", 1)
                    self.dispatch(msg.decode(errors="replace"))
        except OSError:
            pass
        with lock:
            if self.name and users.get(self.name) is self:
                del users[self.name]
                for key in [k for k in listens if k[0] == self.name]:
                    close(listens.pop(key))
                if self.name in dstrs:
                    close(dstrs.pop(self.name))

    def dispatch(self, msg):
        lines = msg.split("\r\n")
        method = lines[0]
        h = dict(line.split(": ", 1) for line in lines[1:] if ": " in line)
        h.update(re.findall(r"^a=(video) (\S+)", msg, re.M))
        frm, to = h.get("From", ""), h.get("To", "")
        with lock:
            log.append("recv %s %s" % (method, frm))
        if method == "REGIST":
            if frm in ("", "null") or h.get("Authorization", "null") in ("", "null"):
                return self.send("REGIST_FAILED", From=frm)
            with lock:
                users[frm] = self
            self.name = frm
            return self.send("REGIST_OK", From=frm)
        if self.name is None or frm != self.name:
            return self.send("NOT_REGIST", From=frm)
        host = self.request.getsockname()[0]
        if method == "DISTRIBUTIONSTART":
            with lock:
                if frm in dstrs:
                    close(dstrs.pop(frm))
                entry = dstrs[frm] = {"codec": h.get("video", "1"), "frames_in": 0}
                video_port(host, entry, lambda conn: upload(frm, entry, conn))
            self.send("DISTRIBUTIONSTART_OK", From=frm, m=entry["port"], a=entry["codec"])
        elif method == "LISTENSTART":
            with lock:
                source = dstrs.get(to)
                if source is None:
                    return self.send("LISTENSTART_FAILED", From=to, To=frm)
                if (frm, to) in listens:
                    close(listens.pop((frm, to)))
                entry = listens[(frm, to)] = {"frames_out": 0}
                video_port(host, entry, lambda conn: view(frm, to, entry, conn))
            self.send("LISTENSTART_OK", From=to, To=frm, m=entry["port"], a=source["codec"])
        elif method in ("DISTRIBUTIONSTOP", "LISTENSTOP"):
            with lock:
                entry = dstrs.pop(frm, None) if method == "DISTRIBUTIONSTOP" \
                    else listens.pop((frm, to), None)
            if entry:
                close(entry)
            self.send(method + "_OK", From=frm)
        elif method in ("LIVETALK_CALL", "LIVETALK_ACCEPT", "BYE"):
            with lock:
                peer = users.get(to)
            if peer is None:
                return self.send(method + "_FAILED", From=to, To=frm)
            peer.send(method, From=frm, To=to, Call_ID=h.get("Call-ID", ""))
            self.send(method + "_OK", From=to, To=frm, Call_ID=h.get("Call-ID", ""))


class ControlHandler(socketserver.StreamRequestHandler):
    def handle(self):
        for line in self.rfile:
            if line.strip() != b"state":
                self.wfile.write(b"ERR unknown command\n")
                continue
            with lock:
                state = {"users": sorted(users),
                         "distributions": {u: {"port": d["port"], "frames_in": d["frames_in"],
                                               "connected": d["conn"] is not None}
                                           for u, d in dstrs.items()},
                         "listens": {"%s<%s" % k: {"port": v["port"],
                                                   "frames_out": v["frames_out"],
                                                   "connected": v["conn"] is not None}
                                     for k, v in listens.items()},
                         "log": log}
            self.wfile.write((json.dumps(state) + "\n").encode())


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    ap = argparse.ArgumentParser(description="Plain stand-in for the live-chat server")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=7000)
    ap.add_argument("--control", type=int, default=7001)
    args = ap.parse_args()
    control = Server((args.host, args.control), ControlHandler)
    threading.Thread(target=control.serve_forever, daemon=True).start()
    print("livechat: messages on %s:%d, control on %d" % (args.host, args.port, args.control),
          flush=True)
    Server((args.host, args.port), MsgHandler).serve_forever()


if __name__ == "__main__":
    main()
