/* MD5 message digest (RFC 1321), used for SIP digest authentication (RFC 2617). */
#ifndef A9SIP_MD5_H
#define A9SIP_MD5_H

#include <stddef.h>
#include <stdint.h>

typedef struct {
    uint32_t state[4];
    uint64_t count;          /* bytes hashed so far */
    unsigned char buf[64];
} md5_ctx;

void md5_init(md5_ctx *c);
void md5_update(md5_ctx *c, const void *data, size_t len);
void md5_final(md5_ctx *c, unsigned char out[16]);

/* MD5 of a NUL-terminated string as 32 lower-case hex digits plus NUL. */
void md5_hex(const char *s, char out[33]);

#endif
