/*
 * Native side of jp.co.bravino.SipApi.SipManager: a small SIP user agent (RFC 3261) over one TCP
 * (or UDP) connection to the SIP server. It registers with digest authentication (RFC 2617, MD5),
 * places and answers one call at a time with an SDP offer/answer (RFC 3264) and hands the media
 * to the Java RtpCtrler. It reports to the static methods of jp.co.bravino.SipService.Callback.
 *
 * One receive thread per connection reads and handles the SIP messages and runs the timers. All
 * the state is in S under S.lock. Handlers never call Java: they queue events, and the receive
 * thread delivers the events (callbacks and RtpCtrler calls) in order with the lock released,
 * because the Java side calls back into this library from inside the callbacks.
 */
#define _GNU_SOURCE                     /* strcasestr */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <errno.h>
#include <time.h>
#include <unistd.h>
#include <fcntl.h>
#include <poll.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include "md5.h"

/* jp.co.bravino.SipApi.SipCallState */
enum { ST_NULL = 0, ST_REGISTER = 1, ST_IDLE = 2, ST_WAIT_BUSY = 3, ST_BUSY = 4, ST_WAIT_DISC = 5,
       ST_UNREGISTER = 6 };

/* jp.co.bravino.SipApi.SipConst codec ids */
enum { CODEC_LPCM = 1, CODEC_G711U = 2, CODEC_SPEEX = 3 };

#define REGISTER_EXPIRES 3600
#define CONNECT_TIMEOUT_MS 5000
#define REGISTER_TIMEOUT 5   /* seconds without a final response to REGISTER */
#define INVITE_TIMEOUT 10    /* seconds without any response to INVITE */
#define DISC_TIMEOUT 5       /* seconds to wait for the answer to BYE or CANCEL */

enum ev_type { EV_STATE, EV_INCOMING, EV_REG_DONE, EV_REG_FAILED, EV_REG_TIMEOUT, EV_UNREG_DONE,
               EV_UNREG_FAILED, EV_ESTABLISHED, EV_CANCELED, EV_AUDIO_ENDED, EV_CALL_ENDED,
               EV_INVITE_ERROR, EV_MSG_ENDED, EV_OPTIONS, EV_RTP_START, EV_RTP_STOP, EV_COUNT };

struct event {
    int type;
    int arg, port, local_port, pt; /* arg: state; the rest for EV_RTP_START */
    char str[256];                 /* from-URI, cancel reason or remote RTP host */
};

struct call {
    int state;          /* 0 when there is no call, else ST_WAIT_BUSY, ST_BUSY or ST_WAIT_DISC */
    int incoming;
    int answered;       /* incoming: 200 sent, waiting for the ACK */
    int established;
    int cancelling;     /* outgoing: CANCEL sent (or the call is to be ended once answered) */
    int got_response;
    int reinviting;
    int auth_tries;
    char call_id[128];
    char local[512];    /* our name-addr with our tag: From of the requests we send */
    char remote[512];   /* the peer's name-addr, with its tag once known */
    char target[256];   /* request URI of requests inside the dialog */
    char inv_uri[256];  /* request URI of our last INVITE */
    char branch[64];    /* branch of our last INVITE, for CANCEL and the ACK of a failure */
    int cseq, invite_cseq;
    char invite[8192];  /* the incoming INVITE, kept to answer it */
    int local_rtp, sdp_ver;
    long sess_id;
    char remote_ip[64];
    int remote_rtp, pt, dtmf;
    int rtp_on;
    time_t deadline;    /* 0: none */
};

static struct {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    JavaVM *vm;
    int wake[2];

    jclass cb_cls, rtp_cls;
    jmethodID cb[EV_COUNT];
    jmethodID rtp_get, rtp_prepare, rtp_start, rtp_stop;

    char host[256];     /* server name as given: domain of our URIs */
    char addr[64];      /* its IPv4 address */
    int port, tcp;
    int fd;             /* -1 when not connected */
    int conn;           /* connection generation, bumped on connect and on delete */
    int rx_threads;
    char local_ip[64];
    int local_port;

    char user[128], pass[128];
    int codec;

    int reg_state;      /* ST_NULL, ST_REGISTER, ST_IDLE or ST_UNREGISTER */
    int reg_pending;    /* 0, 1 register, 2 unregister */
    int reg_expires_req, expires, reg_cseq, reg_auth_tries;
    char reg_call_id[128], reg_tag[32];
    time_t reg_deadline;

    struct call call;
    int reported;       /* last state given to onCallStateChanged */

    struct event q[64];
    int qhead, qlen;
} S = { .lock = PTHREAD_MUTEX_INITIALIZER, .cond = PTHREAD_COND_INITIALIZER, .wake = { -1, -1 },
        .fd = -1 };

static __thread int in_rx_thread;

static time_t now_sec(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec;
}

static void rand_hex(char *out, int n)
{
    static const char hex[] = "0123456789abcdef";
    for (int i = 0; i < n; i++)
        out[i] = hex[random() & 15];
    out[n] = 0;
}

static void copy(char *dst, size_t size, const char *src)
{
    snprintf(dst, size, "%s", src ? src : "");
}

/* ---------------------------------------------------------------- events */

static struct event *push(int type, int arg, const char *str)
{
    static struct event dropped;
    struct event *e = &dropped;         /* the queue is full: should not happen */
    if (S.qlen < 64)
        e = &S.q[(S.qhead + S.qlen++) % 64];
    memset(e, 0, sizeof(*e));
    e->type = type;
    e->arg = arg;
    copy(e->str, sizeof(e->str), str);
    return e;
}

static void push_rtp_start(void)
{
    struct event *e = push(EV_RTP_START, 0, S.call.remote_ip);
    e->port = S.call.remote_rtp;
    e->local_port = S.call.local_rtp;
    e->pt = S.call.pt;
}

static int current_state(void)
{
    return S.call.state ? S.call.state : S.reg_state;
}

/* Queues onCallStateChanged when the state seen by getState has changed. */
static void update_state(void)
{
    int st = current_state();
    if (st != S.reported) {
        S.reported = st;
        push(EV_STATE, st, NULL);
    }
}

static void java_check(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void rtp_call(JNIEnv *env, const struct event *e)
{
    jobject rtp = (*env)->CallStaticObjectMethod(env, S.rtp_cls, S.rtp_get);
    java_check(env);
    if (rtp == NULL)
        return;
    if (e->type == EV_RTP_START) {
        jstring host = (*env)->NewStringUTF(env, e->str);
        (*env)->CallVoidMethod(env, rtp, S.rtp_prepare, host, e->port, e->local_port, e->pt);
        java_check(env);
        (*env)->CallVoidMethod(env, rtp, S.rtp_start);
        (*env)->DeleteLocalRef(env, host);
    } else {
        (*env)->CallVoidMethod(env, rtp, S.rtp_stop);
    }
    java_check(env);
    (*env)->DeleteLocalRef(env, rtp);
}

static void fire(JNIEnv *env, const struct event *e)
{
    if (e->type == EV_RTP_START || e->type == EV_RTP_STOP) {
        rtp_call(env, e);
    } else if (e->type == EV_STATE) {
        (*env)->CallStaticVoidMethod(env, S.cb_cls, S.cb[EV_STATE], e->arg);
    } else if (e->type == EV_INCOMING || e->type == EV_CANCELED) {
        jstring s = (*env)->NewStringUTF(env, e->str);
        (*env)->CallStaticVoidMethod(env, S.cb_cls, S.cb[e->type], s);
        (*env)->DeleteLocalRef(env, s);
    } else {
        (*env)->CallStaticVoidMethod(env, S.cb_cls, S.cb[e->type]);
    }
    java_check(env);
}

/* Delivers the queued events of connection conn, one at a time and without the lock. */
static void flush(JNIEnv *env, int conn)
{
    for (;;) {
        struct event e;
        pthread_mutex_lock(&S.lock);
        if (S.conn != conn || S.qlen == 0) {
            pthread_mutex_unlock(&S.lock);
            return;
        }
        e = S.q[S.qhead];
        S.qhead = (S.qhead + 1) % 64;
        S.qlen--;
        pthread_mutex_unlock(&S.lock);
        fire(env, &e);
    }
}

/*
 * Ends a native method: releases the lock and has the queued events delivered, by the receive
 * thread when there is one, else (no connection) on the calling thread.
 */
static void unlock_and_deliver(JNIEnv *env)
{
    int direct = S.fd < 0, events = S.qlen > 0, conn = S.conn;
    pthread_mutex_unlock(&S.lock);
    if (events && direct)
        flush(env, conn);
    else if (events && write(S.wake[1], "x", 1) < 0) {
        /* the receive thread still polls every 200 ms */
    }
}

/* ---------------------------------------------------------------- messages */

struct msg {
    int is_req, status, cseq;
    char method[32], cseq_method[32];
    char *ruri, *reason;
    int nh;
    char *name[64], *value[64];
    char *body;
    int blen;
};

/* Splits a NUL-terminated message in place. Returns -1 if it is not SIP. */
static int parse_msg(char *text, int len, struct msg *m)
{
    char *p = text, *end = strstr(text, "\r\n\r\n");
    memset(m, 0, sizeof(*m));
    if (end == NULL)
        return -1;
    m->body = end + 4;
    m->blen = len - (int)(m->body - text);
    end[2] = 0;
    for (int line = 0; p && *p; line++) {
        char *nl = strstr(p, "\r\n");
        if (nl)
            *nl = 0;
        if (line == 0) {
            if (strncmp(p, "SIP/2.0 ", 8) == 0) {
                m->status = atoi(p + 8);
                m->reason = strchr(p + 8, ' ');
                m->reason = m->reason ? m->reason + 1 : p + 8;
            } else {
                char *sp = strchr(p, ' ');
                if (sp == NULL)
                    return -1;
                *sp = 0;
                m->is_req = 1;
                copy(m->method, sizeof(m->method), p);
                m->ruri = sp + 1;
                if ((sp = strchr(m->ruri, ' ')) != NULL)
                    *sp = 0;
            }
        } else {
            char *colon = strchr(p, ':');
            if (colon && m->nh < 64) {
                char *n = p, *v = colon + 1, *t = colon;
                while (t > n && (t[-1] == ' ' || t[-1] == '\t'))
                    t--;
                *t = 0;
                while (*v == ' ' || *v == '\t')
                    v++;
                m->name[m->nh] = n;
                m->value[m->nh++] = v;
            }
        }
        p = nl ? nl + 2 : NULL;
    }
    return 0;
}

static int hname_is(const char *n, const char *name, const char *compact)
{
    return strcasecmp(n, name) == 0 || (compact && strcasecmp(n, compact) == 0);
}

static const char *hdr(const struct msg *m, const char *name, const char *compact)
{
    for (int i = 0; i < m->nh; i++)
        if (hname_is(m->name[i], name, compact))
            return m->value[i];
    return NULL;
}

/* Value of ;key= in a header value (tag, expires), or "" */
static void hparam(const char *v, const char *key, char *out, size_t size)
{
    size_t kl = strlen(key);
    out[0] = 0;
    for (const char *p = v; p && (p = strchr(p, ';')) != NULL; p++) {
        if (strncasecmp(p + 1, key, kl) == 0 && p[1 + kl] == '=') {
            size_t n = strcspn(p + 2 + kl, ";,> \t");
            if (n >= size)
                n = size - 1;
            memcpy(out, p + 2 + kl, n);
            out[n] = 0;
            return;
        }
    }
}

/* The URI of a name-addr ("Bob" <sip:b@h;x>;tag=1 gives sip:b@h;x, sip:b@h;tag=1 gives sip:b@h). */
static void uri_of(const char *v, char *out, size_t size)
{
    const char *lt = v ? strchr(v, '<') : NULL;
    size_t n;
    out[0] = 0;
    if (v == NULL)
        return;
    if (lt) {
        v = lt + 1;
        n = strcspn(v, ">");
    } else {
        while (*v == ' ')
            v++;
        n = strcspn(v, "; \t,");
    }
    if (n >= size)
        n = size - 1;
    memcpy(out, v, n);
    out[n] = 0;
}

static int sip_send(const char *data, size_t len)
{
    while (len > 0 && S.fd >= 0) {
        ssize_t n = send(S.fd, data, len, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        data += n;
        len -= (size_t)n;
    }
    return S.fd >= 0 ? 0 : -1;
}

/* Sends head (start line and headers, each ending in CRLF) with Content-Length and body. */
static void send_msg(const char *head, const char *body)
{
    char buf[12288];
    int n = snprintf(buf, sizeof(buf), "%sContent-Length: %d\r\n\r\n%s", head,
                     (int)strlen(body ? body : ""), body ? body : "");
    if (n > 0 && n < (int)sizeof(buf))
        sip_send(buf, (size_t)n);
}

static const char *transport(void)
{
    return S.tcp ? "TCP" : "UDP";
}

static void contact(char *out, size_t size)
{
    snprintf(out, size, "<sip:%s@%s:%d%s>", S.user, S.local_ip, S.local_port,
             S.tcp ? ";transport=tcp" : "");
}

/* The server as a URI: sip:host, with :port unless it is 5060. */
static void server_uri(char *out, size_t size)
{
    if (S.port == 5060)
        snprintf(out, size, "sip:%s", S.host);
    else
        snprintf(out, size, "sip:%s:%d", S.host, S.port);
}

static void send_request(const char *method, const char *ruri, const char *branch,
                         const char *from, const char *to, const char *call_id, int cseq,
                         const char *extra, const char *body)
{
    char head[8192];
    snprintf(head, sizeof(head),
             "%s %s SIP/2.0\r\n"
             "Via: SIP/2.0/%s %s:%d;branch=%s;rport\r\n"
             "Max-Forwards: 70\r\n"
             "From: %s\r\n"
             "To: %s\r\n"
             "Call-ID: %s\r\n"
             "CSeq: %d %s\r\n"
             "User-Agent: a9sip\r\n"
             "%s",
             method, ruri, transport(), S.local_ip, S.local_port, branch, from, to, call_id,
             cseq, method, extra ? extra : "");
    send_msg(head, body);
}

/* Answers request m; to_tag is added to To when it has none. */
static void send_response(const struct msg *m, int code, const char *reason, const char *to_tag,
                          const char *extra, const char *body)
{
    char head[8192], tag[64];
    const char *to = hdr(m, "To", "t");
    int n = snprintf(head, sizeof(head), "SIP/2.0 %d %s\r\n", code, reason);
    for (int i = 0; i < m->nh && n < (int)sizeof(head); i++)
        if (hname_is(m->name[i], "Via", "v"))
            n += snprintf(head + n, sizeof(head) - n, "Via: %s\r\n", m->value[i]);
    hparam(to, "tag", tag, sizeof(tag));
    if (n < (int)sizeof(head))
        snprintf(head + n, sizeof(head) - n,
                 "From: %s\r\nTo: %s%s%s\r\nCall-ID: %s\r\nCSeq: %s\r\nUser-Agent: a9sip\r\n%s",
                 hdr(m, "From", "f") ? hdr(m, "From", "f") : "", to ? to : "",
                 (tag[0] || !to_tag) ? "" : ";tag=", (tag[0] || !to_tag) ? "" : to_tag,
                 hdr(m, "Call-ID", "i") ? hdr(m, "Call-ID", "i") : "",
                 hdr(m, "CSeq", NULL) ? hdr(m, "CSeq", NULL) : "", extra ? extra : "");
    send_msg(head, body);
}

/* ---------------------------------------------------------------- digest authentication */

/* Value of key=value or key="value" in a Digest challenge, or "" */
static void auth_param(const char *s, const char *key, char *out, size_t size)
{
    size_t kl = strlen(key), n;
    out[0] = 0;
    for (const char *p = s; (p = strcasestr(p, key)) != NULL; p += kl) {
        if (p > s && p[-1] != ' ' && p[-1] != ',' && p[-1] != '\t')
            continue;
        const char *v = p + kl;
        while (*v == ' ')
            v++;
        if (*v != '=')
            continue;
        v++;
        while (*v == ' ')
            v++;
        if (*v == '"') {
            v++;
            n = strcspn(v, "\"");
        } else {
            n = strcspn(v, ", \t");
        }
        if (n >= size)
            n = size - 1;
        memcpy(out, v, n);
        out[n] = 0;
        return;
    }
}

/* The Authorization (or, for a 407, Proxy-Authorization) header line answering response m. */
static int make_auth(const struct msg *m, const char *method, const char *uri, char *out,
                     size_t size)
{
    int proxy = m->status == 407;
    const char *ch = hdr(m, proxy ? "Proxy-Authenticate" : "WWW-Authenticate", NULL);
    char realm[256], nonce[256], opaque[256], qop[64], a[1024], ha1[33], ha2[33], resp[33];
    char cnonce[17], qop_part[128] = "", opaque_part[300] = "";
    if (ch == NULL || strncasecmp(ch, "Digest", 6) != 0)
        return -1;
    auth_param(ch, "realm", realm, sizeof(realm));
    auth_param(ch, "nonce", nonce, sizeof(nonce));
    auth_param(ch, "opaque", opaque, sizeof(opaque));
    auth_param(ch, "qop", qop, sizeof(qop));
    snprintf(a, sizeof(a), "%s:%s:%s", S.user, realm, S.pass);
    md5_hex(a, ha1);
    snprintf(a, sizeof(a), "%s:%s", method, uri);
    md5_hex(a, ha2);
    if (strstr(qop, "auth")) {
        rand_hex(cnonce, 16);
        snprintf(a, sizeof(a), "%s:%s:00000001:%s:auth:%s", ha1, nonce, cnonce, ha2);
        snprintf(qop_part, sizeof(qop_part), ", qop=auth, nc=00000001, cnonce=\"%s\"", cnonce);
    } else {
        snprintf(a, sizeof(a), "%s:%s:%s", ha1, nonce, ha2);
    }
    md5_hex(a, resp);
    if (opaque[0])
        snprintf(opaque_part, sizeof(opaque_part), ", opaque=\"%s\"", opaque);
    snprintf(out, size,
             "%s: Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", "
             "response=\"%s\", algorithm=MD5%s%s\r\n",
             proxy ? "Proxy-Authorization" : "Authorization", S.user, realm, nonce, uri, resp,
             qop_part, opaque_part);
    return 0;
}

/* ---------------------------------------------------------------- registration */

static void send_register(const char *auth)
{
    char ruri[300], aor[512], from[600], cont[400], extra[2048];
    server_uri(ruri, sizeof(ruri));
    snprintf(aor, sizeof(aor), "<sip:%s@%s>", S.user, S.host);
    snprintf(from, sizeof(from), "%s;tag=%s", aor, S.reg_tag);
    contact(cont, sizeof(cont));
    snprintf(extra, sizeof(extra), "Contact: %s%s\r\nExpires: %d\r\n%s", cont,
             S.reg_expires_req ? "" : ";expires=0", S.reg_expires_req, auth ? auth : "");
    char branch[32] = "z9hG4bK";
    rand_hex(branch + 7, 16);
    send_request("REGISTER", ruri, branch, from, aor, S.reg_call_id, ++S.reg_cseq, extra, NULL);
    S.reg_deadline = now_sec() + REGISTER_TIMEOUT;
}

/* The expiry granted to our contact by a 200 answering REGISTER. */
static int granted_expires(const struct msg *m)
{
    char mine[128], v[32];
    snprintf(mine, sizeof(mine), "@%s:%d", S.local_ip, S.local_port);
    for (int i = 0; i < m->nh; i++) {
        if (hname_is(m->name[i], "Contact", "m") && strstr(m->value[i], mine)) {
            hparam(strstr(m->value[i], mine), "expires", v, sizeof(v));
            if (v[0])
                return atoi(v);
        }
    }
    if (hdr(m, "Expires", NULL))
        return atoi(hdr(m, "Expires", NULL));
    return S.reg_expires_req;
}

static void register_response(const struct msg *m)
{
    int unreg = S.reg_pending == 2;
    char uri[300], auth[1024];
    if (!S.reg_pending || m->cseq != S.reg_cseq || m->status < 200)
        return;
    if ((m->status == 401 || m->status == 407) && S.reg_auth_tries++ == 0) {
        server_uri(uri, sizeof(uri));
        if (make_auth(m, "REGISTER", uri, auth, sizeof(auth)) == 0) {
            send_register(auth);
            return;
        }
    }
    S.reg_pending = 0;
    if (m->status < 300) {
        S.expires = unreg ? 0 : granted_expires(m);
        S.reg_state = unreg ? ST_NULL : ST_IDLE;
        update_state();
        push(unreg ? EV_UNREG_DONE : EV_REG_DONE, 0, NULL);
    } else {
        if (!unreg) {
            S.reg_state = ST_NULL;
            S.expires = 0;
        } else {
            S.reg_state = S.expires > 0 ? ST_IDLE : ST_NULL;
        }
        update_state();
        push(unreg ? EV_UNREG_FAILED : EV_REG_FAILED, 0, NULL);
    }
}

/* ---------------------------------------------------------------- SDP */

static int codec_pt(void)
{
    return S.codec == CODEC_LPCM ? 10 : S.codec == CODEC_SPEEX ? 110 : 0;
}

static int supported(int pt)
{
    return pt == 0 || pt == 10 || pt == 110;
}

static const char *rtpmap(int pt)
{
    switch (pt) {
    case 0: return "a=rtpmap:0 PCMU/8000\r\n";
    case 10: return "a=rtpmap:10 L16/8000\r\n";
    case 110: return "a=rtpmap:110 speex/8000\r\n";
    default: return "a=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\n";
    }
}

/* Our SDP: an offer of all our codecs, preferred first, or (answer) the chosen one. */
static void make_sdp(char *out, size_t size, int answer)
{
    int pts[4], n = 0;
    char list[64] = "", maps[512] = "";
    if (answer) {
        pts[n++] = S.call.pt;
    } else {
        static const int order[] = { 0, 110, 10 };
        pts[n++] = codec_pt();
        for (int i = 0; i < 3; i++)
            if (order[i] != pts[0])
                pts[n++] = order[i];
    }
    if (!answer || S.call.dtmf)
        pts[n++] = 101;
    for (int i = 0; i < n; i++) {
        snprintf(list + strlen(list), sizeof(list) - strlen(list), " %d", pts[i]);
        strncat(maps, rtpmap(pts[i]), sizeof(maps) - strlen(maps) - 1);
    }
    snprintf(out, size,
             "v=0\r\no=- %ld %d IN IP4 %s\r\ns=a9sip\r\nc=IN IP4 %s\r\nt=0 0\r\n"
             "m=audio %d RTP/AVP%s\r\n%sa=ptime:20\r\na=sendrecv\r\n",
             S.call.sess_id, S.call.sdp_ver, S.local_ip, S.local_ip, S.call.local_rtp, list, maps);
}

/*
 * Reads the audio address, port and payload type of an SDP body into the call. An offer takes
 * our preferred codec when offered, else the first one we support; an answer takes its first
 * one we support. Returns -1 when there is no usable audio.
 */
static int parse_sdp(const char *body, int answer)
{
    char ip[64] = "", line[512];
    int port = -1, pt = -1, dtmf = 0, in_audio = 0, seen_m = 0;
    for (const char *p = body; p && *p;) {
        size_t n = strcspn(p, "\r\n");
        if (n >= sizeof(line))
            n = sizeof(line) - 1;
        memcpy(line, p, n);
        line[n] = 0;
        p += n;
        p += strspn(p, "\r\n");
        if (strncmp(line, "m=", 2) == 0) {
            if (in_audio)
                break;
            seen_m = 1;
            if (strncmp(line, "m=audio ", 8) == 0) {
                char *t = line + 8, *save;
                in_audio = 1;
                port = atoi(t);
                strtok_r(t, " ", &save);           /* port */
                strtok_r(NULL, " ", &save);        /* RTP/AVP */
                while ((t = strtok_r(NULL, " ", &save)) != NULL) {
                    int v = atoi(t);
                    if (v == 101)
                        dtmf = 1;
                    if (supported(v) && (pt < 0 || (!answer && v == codec_pt())))
                        pt = v;
                }
            }
        } else if (strncmp(line, "c=IN IP4 ", 9) == 0 && (!seen_m || in_audio)) {
            copy(ip, sizeof(ip), line + 9);
            ip[strcspn(ip, "/ ")] = 0;
        }
    }
    if (port <= 0 || pt < 0 || ip[0] == 0)
        return -1;
    copy(S.call.remote_ip, sizeof(S.call.remote_ip), ip);
    S.call.remote_rtp = port;
    S.call.pt = pt;
    S.call.dtmf = dtmf;
    return 0;
}

/* A free local UDP port for RTP. */
static int pick_rtp_port(void)
{
    struct sockaddr_in a = { .sin_family = AF_INET };
    socklen_t len = sizeof(a);
    int port = 0, fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd >= 0 && bind(fd, (struct sockaddr *)&a, sizeof(a)) == 0 &&
        getsockname(fd, (struct sockaddr *)&a, &len) == 0)
        port = ntohs(a.sin_port);
    if (fd >= 0)
        close(fd);
    return port;
}

/* ---------------------------------------------------------------- calls */

static void new_call(int incoming)
{
    memset(&S.call, 0, sizeof(S.call));
    S.call.incoming = incoming;
    S.call.local_rtp = pick_rtp_port();
    S.call.sess_id = random() % 1000000000L;
    S.call.state = ST_WAIT_BUSY;
}

/* Ends the call. reason is the cancel reason of a call that was never established. */
static void end_call(const char *reason, int server_error)
{
    int established = S.call.established;
    if (S.call.rtp_on)
        push(EV_RTP_STOP, 0, NULL);
    memset(&S.call, 0, sizeof(S.call));
    update_state();
    if (established) {
        push(EV_AUDIO_ENDED, 0, NULL);
        push(EV_CALL_ENDED, 0, NULL);
    } else if (server_error) {
        push(EV_INVITE_ERROR, 0, NULL);
    } else {
        push(EV_CANCELED, 0, reason);
    }
}

static void establish(void)
{
    S.call.state = ST_BUSY;
    S.call.established = 1;
    S.call.rtp_on = 1;
    S.call.deadline = 0;
    push_rtp_start();
    update_state();
    push(EV_ESTABLISHED, 0, NULL);
}

static void send_invite(const char *auth)
{
    char extra[3072], cont[400], sdp[1024];
    contact(cont, sizeof(cont));
    make_sdp(sdp, sizeof(sdp), 0);
    snprintf(extra, sizeof(extra),
             "Contact: %s\r\nAllow: INVITE, ACK, CANCEL, BYE, OPTIONS\r\n"
             "Content-Type: application/sdp\r\n%s", cont, auth ? auth : "");
    strcpy(S.call.branch, "z9hG4bK");
    rand_hex(S.call.branch + 7, 16);
    S.call.invite_cseq = ++S.call.cseq;
    send_request("INVITE", S.call.inv_uri, S.call.branch, S.call.local, S.call.remote,
                 S.call.call_id, S.call.invite_cseq, extra, sdp);
}

/* A request inside the dialog (BYE, or the ACK of a 2xx with the INVITE's CSeq). */
static void send_in_dialog(const char *method, int cseq)
{
    char branch[32] = "z9hG4bK";
    rand_hex(branch + 7, 16);
    send_request(method, S.call.target, branch, S.call.local, S.call.remote, S.call.call_id,
                 cseq, NULL, NULL);
}

/* The ACK of a non-2xx final response: same branch and request URI as the INVITE. */
static void send_ack_failure(const struct msg *m)
{
    const char *to = hdr(m, "To", "t");
    send_request("ACK", S.call.inv_uri, S.call.branch, S.call.local, to ? to : S.call.remote,
                 S.call.call_id, S.call.invite_cseq, NULL, NULL);
}

static void send_bye(void)
{
    if (S.call.rtp_on) {
        push(EV_RTP_STOP, 0, NULL);
        S.call.rtp_on = 0;
    }
    send_in_dialog("BYE", ++S.call.cseq);
    S.call.state = ST_WAIT_DISC;
    S.call.deadline = now_sec() + DISC_TIMEOUT;
    update_state();
}

/* Answers the kept incoming INVITE with a final response. */
static void answer_invite(int code, const char *reason)
{
    char text[sizeof(S.call.invite)], tag[64], cont[400], sdp[1024], extra[1024];
    struct msg m;
    copy(text, sizeof(text), S.call.invite);
    if (parse_msg(text, (int)strlen(text), &m) < 0)
        return;
    hparam(S.call.local, "tag", tag, sizeof(tag));
    if (code == 200) {
        contact(cont, sizeof(cont));
        make_sdp(sdp, sizeof(sdp), 1);
        snprintf(extra, sizeof(extra), "Contact: %s\r\nAllow: INVITE, ACK, CANCEL, BYE, OPTIONS\r\n"
                 "Content-Type: application/sdp\r\n", cont);
        send_response(&m, 200, "OK", tag, extra, sdp);
    } else {
        send_response(&m, code, reason, tag, NULL, NULL);
    }
}

/* Restarts the media after an SDP exchange inside the call changed its address or codec. */
static void media_update(const char *body, int answer)
{
    char ip[64];
    int port = S.call.remote_rtp, pt = S.call.pt;
    copy(ip, sizeof(ip), S.call.remote_ip);
    if (parse_sdp(body, answer) < 0)
        return;
    if (S.call.rtp_on && (port != S.call.remote_rtp || pt != S.call.pt ||
                          strcmp(ip, S.call.remote_ip) != 0)) {
        push(EV_RTP_STOP, 0, NULL);
        push_rtp_start();
    }
}

static void invite_response(const struct msg *m)
{
    char reason[160], auth[1024];
    if (S.call.incoming || m->cseq != S.call.invite_cseq)
        return;
    if (m->status < 200) {
        S.call.got_response = 1;
        if (S.call.state == ST_WAIT_BUSY)
            S.call.deadline = 0;
        return;
    }
    if (S.call.reinviting) {
        if (m->status < 300) {
            send_in_dialog("ACK", S.call.invite_cseq);
            media_update(m->body, 1);
        } else {
            send_ack_failure(m);
        }
        S.call.reinviting = 0;
        return;
    }
    if (m->status < 300) {
        if (S.call.established) {       /* a repeated 200 */
            send_in_dialog("ACK", S.call.invite_cseq);
            return;
        }
        copy(S.call.remote, sizeof(S.call.remote), hdr(m, "To", "t"));
        uri_of(hdr(m, "Contact", "m"), S.call.target, sizeof(S.call.target));
        if (S.call.target[0] == 0)
            copy(S.call.target, sizeof(S.call.target), S.call.inv_uri);
        send_in_dialog("ACK", S.call.invite_cseq);
        if (S.call.cancelling || parse_sdp(m->body, 1) < 0)
            send_bye();                 /* ended before the answer, or no codec in common */
        else
            establish();
        return;
    }
    if ((m->status == 401 || m->status == 407) && S.call.auth_tries++ == 0 &&
        !S.call.cancelling && make_auth(m, "INVITE", S.call.inv_uri, auth, sizeof(auth)) == 0) {
        send_ack_failure(m);
        send_invite(auth);
        S.call.deadline = now_sec() + INVITE_TIMEOUT;
        return;
    }
    send_ack_failure(m);
    snprintf(reason, sizeof(reason), "%d %s", m->status, m->reason);
    end_call(reason, m->status >= 500 && m->status < 600);
}

static void handle_response(const struct msg *m)
{
    const char *cid = hdr(m, "Call-ID", "i");
    if (cid == NULL)
        return;
    if (strcmp(m->cseq_method, "REGISTER") == 0 && strcmp(cid, S.reg_call_id) == 0) {
        register_response(m);
    } else if (S.call.state && strcmp(cid, S.call.call_id) == 0) {
        if (strcmp(m->cseq_method, "INVITE") == 0)
            invite_response(m);
        else if (strcmp(m->cseq_method, "BYE") == 0 && m->status >= 200 &&
                 S.call.state == ST_WAIT_DISC)
            end_call("BYE", 0);
    }
}

static void incoming_invite(const struct msg *m, const char *raw)
{
    char tag[17], uri[256];
    const char *from = hdr(m, "From", "f"), *to = hdr(m, "To", "t"), *cid = hdr(m, "Call-ID", "i");
    if (from == NULL || to == NULL || cid == NULL)
        return;
    if (S.call.state) {
        send_response(m, 486, "Busy Here", NULL, NULL, NULL);
        return;
    }
    new_call(1);
    if (parse_sdp(m->body, 0) < 0) {
        memset(&S.call, 0, sizeof(S.call));
        send_response(m, 488, "Not Acceptable Here", NULL, NULL, NULL);
        return;
    }
    rand_hex(tag, 16);
    copy(S.call.invite, sizeof(S.call.invite), raw);
    copy(S.call.call_id, sizeof(S.call.call_id), cid);
    copy(S.call.remote, sizeof(S.call.remote), from);
    snprintf(S.call.local, sizeof(S.call.local), "%s;tag=%s", to, tag);
    uri_of(hdr(m, "Contact", "m"), S.call.target, sizeof(S.call.target));
    if (S.call.target[0] == 0)
        uri_of(from, S.call.target, sizeof(S.call.target));
    S.call.cseq = 1;
    send_response(m, 180, "Ringing", tag, NULL, NULL);
    update_state();
    uri_of(from, uri, sizeof(uri));
    uri[strcspn(uri, ";?")] = 0;
    push(EV_INCOMING, 0, uri);
}

static void handle_request(const struct msg *m, const char *raw)
{
    const char *cid = hdr(m, "Call-ID", "i");
    int ours = S.call.state && cid && strcmp(cid, S.call.call_id) == 0;
    char tag[64];
    hparam(S.call.local, "tag", tag, sizeof(tag));

    if (strcmp(m->method, "INVITE") == 0) {
        char to_tag[64], cont[400], sdp[1024], extra[600];
        hparam(hdr(m, "To", "t"), "tag", to_tag, sizeof(to_tag));
        if (!ours && to_tag[0]) {
            send_response(m, 481, "Call/Transaction Does Not Exist", NULL, NULL, NULL);
            return;
        }
        if (!ours)
            incoming_invite(m, raw);
        if (!ours || to_tag[0] == 0)    /* a new call, or a repeated initial INVITE */
            return;
        if (S.call.state != ST_BUSY) {
            send_response(m, 491, "Request Pending", NULL, NULL, NULL);
            return;
        }
        media_update(m->body, 0);       /* re-INVITE */
        contact(cont, sizeof(cont));
        make_sdp(sdp, sizeof(sdp), 1);
        snprintf(extra, sizeof(extra), "Contact: %s\r\nContent-Type: application/sdp\r\n", cont);
        send_response(m, 200, "OK", NULL, extra, sdp);
    } else if (strcmp(m->method, "ACK") == 0) {
        if (ours && S.call.incoming && S.call.answered && !S.call.established)
            establish();
    } else if (strcmp(m->method, "BYE") == 0) {
        send_response(m, ours ? 200 : 481, ours ? "OK" : "Call/Transaction Does Not Exist",
                      NULL, NULL, NULL);
        if (ours)
            end_call("BYE", 0);
    } else if (strcmp(m->method, "CANCEL") == 0) {
        if (ours && S.call.incoming && !S.call.answered) {
            send_response(m, 200, "OK", tag, NULL, NULL);
            answer_invite(487, "Request Terminated");
            end_call("CANCEL", 0);
        } else {
            send_response(m, 481, "Call/Transaction Does Not Exist", NULL, NULL, NULL);
        }
    } else if (strcmp(m->method, "OPTIONS") == 0) {
        send_response(m, 200, "OK", NULL,
                      "Allow: INVITE, ACK, CANCEL, BYE, OPTIONS\r\nAccept: application/sdp\r\n",
                      NULL);
        push(EV_OPTIONS, 0, NULL);
    } else {
        send_response(m, 501, "Not Implemented", NULL, NULL, NULL);
    }
}

static void handle_message(char *text, int len)
{
    char raw[sizeof(S.call.invite)];
    struct msg m;
    copy(raw, sizeof(raw), text);
    if (parse_msg(text, len, &m) < 0)
        return;
    const char *cseq = hdr(&m, "CSeq", NULL);
    if (cseq)
        sscanf(cseq, "%d %31s", &m.cseq, m.cseq_method);
    if (m.is_req)
        handle_request(&m, raw);
    else
        handle_response(&m);
}

static void check_timers(void)
{
    time_t now = now_sec();
    if (S.reg_pending && now >= S.reg_deadline) {
        int unreg = S.reg_pending == 2;
        S.reg_pending = 0;
        if (unreg) {
            S.reg_state = S.expires > 0 ? ST_IDLE : ST_NULL;
        } else {
            S.reg_state = ST_NULL;
            S.expires = 0;
        }
        update_state();
        push(unreg ? EV_UNREG_FAILED : EV_REG_TIMEOUT, 0, NULL);
    }
    if (S.call.state && S.call.deadline && now >= S.call.deadline)
        end_call("Timeout", S.call.state == ST_WAIT_BUSY);
}

/* ---------------------------------------------------------------- connection */

/* Length of the first complete message in buf, 0 if incomplete. Leading CRLFs are keep-alives. */
static int message_length(const char *buf, int len)
{
    const char *end = NULL;
    for (int i = 0; i + 3 < len; i++)
        if (memcmp(buf + i, "\r\n\r\n", 4) == 0) {
            end = buf + i + 4;
            break;
        }
    if (end == NULL)
        return 0;
    int clen = 0;
    for (const char *p = buf; p < end;) {
        const char *nl = memchr(p, '\n', (size_t)(end - p));
        if (strncasecmp(p, "Content-Length:", 15) == 0)
            clen = atoi(p + 15);
        else if (strncasecmp(p, "l:", 2) == 0)
            clen = atoi(p + 2);
        p = nl ? nl + 1 : end;
    }
    int total = (int)(end - buf) + (clen > 0 ? clen : 0);
    return total <= len ? total : 0;
}

struct rx_arg {
    int fd, conn;
};

static void *rx_main(void *arg)
{
    struct rx_arg a = *(struct rx_arg *)arg;
    static char text[65536 + 1];        /* only the current receive thread parses */
    char *buf = malloc(65536);
    int len = 0;
    JNIEnv *env = NULL;
    free(arg);
    in_rx_thread = 1;
    (*S.vm)->AttachCurrentThreadAsDaemon(S.vm, (void **)&env, NULL);

    for (;;) {
        struct pollfd p[2] = { { a.fd, POLLIN, 0 }, { S.wake[0], POLLIN, 0 } };
        char junk[64];
        int closed = 0;
        poll(p, 2, 200);
        if (p[1].revents & POLLIN)
            while (read(S.wake[0], junk, sizeof(junk)) > 0) {
            }
        pthread_mutex_lock(&S.lock);
        if (S.conn != a.conn) {         /* closed by delete or replaced by a new connection */
            pthread_mutex_unlock(&S.lock);
            break;
        }
        if (p[0].revents & (POLLIN | POLLHUP | POLLERR)) {
            ssize_t n = recv(a.fd, buf + len, 65536 - len, MSG_DONTWAIT);
            if (n > 0) {
                len += (int)n;
            } else if (n == 0 ? S.tcp : (errno != EAGAIN && errno != EINTR &&
                                         errno != ECONNREFUSED)) {
                closed = 1;
            }
            for (;;) {
                int skip = 0, mlen;
                while (skip < len && (buf[skip] == '\r' || buf[skip] == '\n'))
                    skip++;
                memmove(buf, buf + skip, (size_t)(len - skip));
                len -= skip;
                if ((mlen = message_length(buf, len)) == 0)
                    break;
                memcpy(text, buf, (size_t)mlen);
                text[mlen] = 0;
                memmove(buf, buf + mlen, (size_t)(len - mlen));
                len -= mlen;
                handle_message(text, mlen);
            }
            if (len == 65536 || !S.tcp)  /* no room for a whole message, or a bad datagram */
                len = 0;
        }
        check_timers();
        if (closed) {
            S.fd = -1;
            S.reg_state = ST_NULL;
            S.reg_pending = 0;
            S.expires = 0;
            if (S.call.state)
                end_call("Connection closed", 0);
            update_state();
            push(EV_MSG_ENDED, 0, NULL);
        }
        pthread_mutex_unlock(&S.lock);
        flush(env, a.conn);
        if (closed)
            break;
    }
    close(a.fd);
    free(buf);
    (*S.vm)->DetachCurrentThread(S.vm);
    pthread_mutex_lock(&S.lock);
    S.rx_threads--;
    pthread_cond_broadcast(&S.cond);
    pthread_mutex_unlock(&S.lock);
    return NULL;
}

/* Connects to S.addr:S.port and starts the receive thread. Called without the lock. */
static int connect_server(void)
{
    struct sockaddr_in a = { .sin_family = AF_INET }, me;
    socklen_t len = sizeof(me);
    int fd, flags, err = 0;
    pthread_t th;
    struct rx_arg *arg;

    a.sin_port = htons((uint16_t)S.port);
    if (inet_pton(AF_INET, S.addr, &a.sin_addr) != 1)
        return -1;
    fd = socket(AF_INET, S.tcp ? SOCK_STREAM : SOCK_DGRAM, 0);
    if (fd < 0)
        return -1;
    fcntl(fd, F_SETFD, FD_CLOEXEC);
    flags = fcntl(fd, F_GETFL);
    fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    if (connect(fd, (struct sockaddr *)&a, sizeof(a)) < 0) {
        struct pollfd p = { fd, POLLOUT, 0 };
        socklen_t el = sizeof(err);
        if (errno != EINPROGRESS || poll(&p, 1, CONNECT_TIMEOUT_MS) != 1 ||
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &el) < 0 || err != 0) {
            close(fd);
            return -1;
        }
    }
    fcntl(fd, F_SETFL, flags);
    if (getsockname(fd, (struct sockaddr *)&me, &len) < 0) {
        close(fd);
        return -1;
    }

    pthread_mutex_lock(&S.lock);
    if (S.fd >= 0)
        shutdown(S.fd, SHUT_RDWR);      /* its receive thread closes it */
    S.fd = fd;
    S.conn++;
    S.qlen = 0;
    inet_ntop(AF_INET, &me.sin_addr, S.local_ip, sizeof(S.local_ip));
    S.local_port = ntohs(me.sin_port);
    S.reg_state = ST_NULL;
    S.reg_pending = 0;
    S.expires = 0;
    S.reg_cseq = 0;
    rand_hex(S.reg_tag, 16);
    rand_hex(S.reg_call_id, 24);
    snprintf(S.reg_call_id + 24, sizeof(S.reg_call_id) - 24, "@%s", S.local_ip);
    arg = malloc(sizeof(*arg));
    arg->fd = fd;
    arg->conn = S.conn;
    if (pthread_create(&th, NULL, rx_main, arg) != 0) {
        S.fd = -1;
        pthread_mutex_unlock(&S.lock);
        free(arg);
        close(fd);
        return -1;
    }
    pthread_detach(th);
    S.rx_threads++;
    pthread_mutex_unlock(&S.lock);
    return 0;
}

/* ---------------------------------------------------------------- JNI */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    S.vm = vm;
    srandom((unsigned)time(NULL) ^ (unsigned)getpid());
    if (pipe(S.wake) == 0) {
        fcntl(S.wake[0], F_SETFL, O_NONBLOCK);
        fcntl(S.wake[1], F_SETFL, O_NONBLOCK);
        fcntl(S.wake[0], F_SETFD, FD_CLOEXEC);
        fcntl(S.wake[1], F_SETFD, FD_CLOEXEC);
    }
    return JNI_VERSION_1_6;
}

/*
 * Looks up Callback and RtpCtrler. This runs inside a native method of SipManager, so FindClass
 * uses SipManager's class loader (Robolectric's sandbox loader in tests); the receive thread
 * could not find these classes itself.
 */
static int cache_classes(JNIEnv *env)
{
    static const struct { int ev; const char *name, *sig; } cbs[] = {
        { EV_STATE, "onCallStateChanged", "(I)V" },
        { EV_INCOMING, "onIncomingCall", "(Ljava/lang/String;)V" },
        { EV_REG_DONE, "onRegistrationDone", "()V" },
        { EV_REG_FAILED, "onRegistrationFailed", "()V" },
        { EV_REG_TIMEOUT, "onRegistrationTimeout", "()V" },
        { EV_UNREG_DONE, "onUnregistrationDone", "()V" },
        { EV_UNREG_FAILED, "onUnregistrationFailed", "()V" },
        { EV_ESTABLISHED, "onAudioCallEstablished", "()V" },
        { EV_CANCELED, "onAudioCallCanceled", "(Ljava/lang/String;)V" },
        { EV_AUDIO_ENDED, "onAudioCallEnded", "()V" },
        { EV_CALL_ENDED, "onCallEnded", "()V" },
        { EV_INVITE_ERROR, "onInviteServerError", "()V" },
        { EV_MSG_ENDED, "onRecvSipMsgEnded", "()V" },
        { EV_OPTIONS, "onRecvOptions", "()V" },
    };
    jclass cb = (*env)->FindClass(env, "jp/co/bravino/SipService/Callback");
    jclass rtp = cb ? (*env)->FindClass(env, "jp/co/bravino/SipService/RtpCtrler") : NULL;
    if (cb == NULL || rtp == NULL)
        return -1;
    if (S.cb_cls)
        (*env)->DeleteGlobalRef(env, S.cb_cls);
    if (S.rtp_cls)
        (*env)->DeleteGlobalRef(env, S.rtp_cls);
    S.cb_cls = (*env)->NewGlobalRef(env, cb);
    S.rtp_cls = (*env)->NewGlobalRef(env, rtp);
    for (size_t i = 0; i < sizeof(cbs) / sizeof(cbs[0]); i++)
        if ((S.cb[cbs[i].ev] = (*env)->GetStaticMethodID(env, cb, cbs[i].name, cbs[i].sig)) == NULL)
            return -1;
    S.rtp_get = (*env)->GetStaticMethodID(env, rtp, "getInstance",
                                          "()Ljp/co/bravino/SipService/RtpCtrler;");
    S.rtp_prepare = (*env)->GetMethodID(env, rtp, "prepare", "(Ljava/lang/String;III)V");
    S.rtp_start = (*env)->GetMethodID(env, rtp, "start", "()V");
    S.rtp_stop = (*env)->GetMethodID(env, rtp, "stop", "()V");
    return S.rtp_get && S.rtp_prepare && S.rtp_start && S.rtp_stop ? 0 : -1;
}

/* The IPv4 address of host, resolved by java.net.InetAddress (so the JVM's host settings apply). */
static int resolve(JNIEnv *env, jstring host, char *out, size_t size)
{
    jclass ia = (*env)->FindClass(env, "java/net/InetAddress");
    jmethodID by_name = (*env)->GetStaticMethodID(env, ia, "getByName",
                                                  "(Ljava/lang/String;)Ljava/net/InetAddress;");
    jmethodID host_addr = (*env)->GetMethodID(env, ia, "getHostAddress", "()Ljava/lang/String;");
    jobject addr = (*env)->CallStaticObjectMethod(env, ia, by_name, host);
    jstring s;
    const char *c;
    struct in_addr tmp;
    if ((*env)->ExceptionCheck(env) || addr == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    s = (*env)->CallObjectMethod(env, addr, host_addr);
    if ((*env)->ExceptionCheck(env) || s == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    c = (*env)->GetStringUTFChars(env, s, NULL);
    copy(out, size, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return inet_pton(AF_INET, out, &tmp) == 1 ? 0 : -1;
}

static void get_string(JNIEnv *env, jstring s, char *out, size_t size)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    copy(out, size, c);
    if (c)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Connects to the SIP server; timeout carries the transport, 1 for TCP, else UDP. */
JNIEXPORT jint JNICALL
Java_jp_co_bravino_SipApi_SipManager_getInstance(JNIEnv *env, jobject self, jstring host,
        jint port, jint timeout, jstring client_key, jstring server_key)
{
    char name[256], addr[64];
    if (S.wake[0] < 0 || host == NULL || cache_classes(env) < 0) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    get_string(env, host, name, sizeof(name));
    if (resolve(env, host, addr, sizeof(addr)) < 0)
        return -1;
    pthread_mutex_lock(&S.lock);
    copy(S.host, sizeof(S.host), name);
    copy(S.addr, sizeof(S.addr), addr);
    S.port = port;
    S.tcp = timeout == 1;
    pthread_mutex_unlock(&S.lock);
    return connect_server();
}

/* Closes the connection; Java's finalizeManager then raises onFinalizeDone. */
JNIEXPORT void JNICALL
Java_jp_co_bravino_SipApi_SipManager_delete(JNIEnv *env, jobject self)
{
    struct timespec until;
    int rtp_on;
    pthread_mutex_lock(&S.lock);
    rtp_on = S.call.rtp_on;
    if (S.fd >= 0)
        shutdown(S.fd, SHUT_RDWR);
    S.fd = -1;
    S.conn++;
    S.qlen = 0;
    memset(&S.call, 0, sizeof(S.call));
    S.reg_state = ST_NULL;
    S.reg_pending = 0;
    S.expires = 0;
    S.reported = ST_NULL;
    if (write(S.wake[1], "x", 1) < 0) {
        /* the receive thread still polls every 200 ms */
    }
    /* wait for the receive thread, unless this is it (delete called from a callback) */
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += 3;
    while (S.rx_threads > 0 && !in_rx_thread)
        if (pthread_cond_timedwait(&S.cond, &S.lock, &until) == ETIMEDOUT)
            break;
    pthread_mutex_unlock(&S.lock);
    if (rtp_on) {
        struct event e = { .type = EV_RTP_STOP };
        rtp_call(env, &e);
    }
}

JNIEXPORT void JNICALL
Java_jp_co_bravino_SipApi_SipManager_setCodecType(JNIEnv *env, jobject self, jint type)
{
    pthread_mutex_lock(&S.lock);
    S.codec = type;
    pthread_mutex_unlock(&S.lock);
}

JNIEXPORT void JNICALL
Java_jp_co_bravino_SipApi_SipManager_setUsername(JNIEnv *env, jobject self, jstring name)
{
    char v[sizeof(S.user)];
    get_string(env, name, v, sizeof(v));
    pthread_mutex_lock(&S.lock);
    copy(S.user, sizeof(S.user), v);
    pthread_mutex_unlock(&S.lock);
}

JNIEXPORT void JNICALL
Java_jp_co_bravino_SipApi_SipManager_setPassword(JNIEnv *env, jobject self, jstring pass)
{
    char v[sizeof(S.pass)];
    get_string(env, pass, v, sizeof(v));
    pthread_mutex_lock(&S.lock);
    copy(S.pass, sizeof(S.pass), v);
    pthread_mutex_unlock(&S.lock);
}

JNIEXPORT jint JNICALL
Java_jp_co_bravino_SipApi_SipManager_getState(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&S.lock);
    int st = current_state();
    pthread_mutex_unlock(&S.lock);
    return st;
}

JNIEXPORT jint JNICALL
Java_jp_co_bravino_SipApi_SipManager_getExpires(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&S.lock);
    int e = S.expires;
    pthread_mutex_unlock(&S.lock);
    return e;
}

/* Registers (again); a connection the server has closed is opened again first. */
JNIEXPORT void JNICALL
Java_jp_co_bravino_SipApi_SipManager_register(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&S.lock);
    if (S.fd < 0 && S.addr[0]) {
        pthread_mutex_unlock(&S.lock);
        connect_server();
        pthread_mutex_lock(&S.lock);
    }
    if (S.fd < 0) {
        push(EV_REG_FAILED, 0, NULL);
    } else {
        S.reg_pending = 1;
        S.reg_auth_tries = 0;
        S.reg_expires_req = REGISTER_EXPIRES;
        if (S.reg_state != ST_IDLE)
            S.reg_state = ST_REGISTER;
        send_register(NULL);
        update_state();
    }
    unlock_and_deliver(env);
}

JNIEXPORT void JNICALL
Java_jp_co_bravino_SipApi_SipManager_unregister(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&S.lock);
    if (S.fd < 0) {
        push(EV_UNREG_FAILED, 0, NULL);
    } else {
        S.reg_pending = 2;
        S.reg_auth_tries = 0;
        S.reg_expires_req = 0;
        S.reg_state = ST_UNREGISTER;
        send_register(NULL);
        update_state();
    }
    unlock_and_deliver(env);
}

/* Calls destination (digits, * and #) at the server. */
JNIEXPORT void JNICALL
Java_jp_co_bravino_SipApi_SipManager_invite(JNIEnv *env, jobject self, jstring destination)
{
    char dest[128], user[400] = "", tag[17], port[16] = "";
    get_string(env, destination, dest, sizeof(dest));
    for (char *p = dest; *p; p++) {    /* '#' is not allowed as such in a SIP URI */
        size_t n = strlen(user);
        snprintf(user + n, sizeof(user) - n, *p == '#' ? "%%23" : "%c", *p);
    }
    pthread_mutex_lock(&S.lock);
    if (S.fd < 0 || S.call.state || dest[0] == 0) {
        push(EV_INVITE_ERROR, 0, NULL);
        unlock_and_deliver(env);
        return;
    }
    new_call(0);
    if (S.port != 5060)
        snprintf(port, sizeof(port), ":%d", S.port);
    snprintf(S.call.inv_uri, sizeof(S.call.inv_uri), "sip:%s@%s%s", user, S.host, port);
    snprintf(S.call.remote, sizeof(S.call.remote), "<%s>", S.call.inv_uri);
    rand_hex(tag, 16);
    snprintf(S.call.local, sizeof(S.call.local), "<sip:%s@%s>;tag=%s", S.user, S.host, tag);
    rand_hex(S.call.call_id, 24);
    snprintf(S.call.call_id + 24, sizeof(S.call.call_id) - 24, "@%s", S.local_ip);
    S.call.deadline = now_sec() + INVITE_TIMEOUT;
    send_invite(NULL);
    update_state();
    unlock_and_deliver(env);
}

JNIEXPORT void JNICALL
Java_jp_co_bravino_SipApi_SipManager_answerCall(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&S.lock);
    if (S.call.state == ST_WAIT_BUSY && S.call.incoming && !S.call.answered) {
        answer_invite(200, "OK");
        S.call.answered = 1;
    }
    unlock_and_deliver(env);
}

JNIEXPORT void JNICALL
Java_jp_co_bravino_SipApi_SipManager_declineCall(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&S.lock);
    if (S.call.state == ST_WAIT_BUSY && S.call.incoming && !S.call.answered) {
        answer_invite(603, "Decline");
        end_call("Decline", 0);
    }
    unlock_and_deliver(env);
}

static void cancel_call(void)
{
    if (S.call.state == ST_WAIT_BUSY && !S.call.incoming) {
        /* S.call.remote is still the To of the INVITE, without a tag */
        send_request("CANCEL", S.call.inv_uri, S.call.branch, S.call.local, S.call.remote,
                     S.call.call_id, S.call.invite_cseq, NULL, NULL);
        S.call.cancelling = 1;
        S.call.state = ST_WAIT_DISC;
        S.call.deadline = now_sec() + DISC_TIMEOUT;
        update_state();
    }
}

JNIEXPORT void JNICALL
Java_jp_co_bravino_SipApi_SipManager_cancelCall(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&S.lock);
    cancel_call();
    unlock_and_deliver(env);
}

/* Ends the call in whatever state it is: CANCEL, decline or BYE; nothing without a call. */
JNIEXPORT void JNICALL
Java_jp_co_bravino_SipApi_SipManager_endCall(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&S.lock);
    if (S.call.state == ST_WAIT_BUSY && !S.call.incoming) {
        cancel_call();
    } else if (S.call.state == ST_WAIT_BUSY && !S.call.answered) {
        answer_invite(603, "Decline");
        end_call("Decline", 0);
    } else if (S.call.state == ST_WAIT_BUSY || S.call.state == ST_BUSY) {
        send_bye();
    }
    unlock_and_deliver(env);
}

/* Offers the session again inside the established call. */
JNIEXPORT void JNICALL
Java_jp_co_bravino_SipApi_SipManager_reinvite(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&S.lock);
    if (S.call.state == ST_BUSY && !S.call.reinviting) {
        S.call.reinviting = 1;
        S.call.sdp_ver++;
        copy(S.call.inv_uri, sizeof(S.call.inv_uri), S.call.target);
        send_invite(NULL);
    }
    unlock_and_deliver(env);
}
