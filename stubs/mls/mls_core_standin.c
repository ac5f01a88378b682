/*
 * Stand-in for the native MLS library libmidavel_chat_mls_core_ffi.so that the UniFFI bindings in
 * ai.midavel.chat.crypto.mls load through JNA. It is NOT MLS and NOT secure: a "public key" is a
 * hash of the private one, nothing is signed, and a welcome carries the group secret in the clear.
 * It speaks the same C ABI (UniFFI contract 26) and derives every result from its inputs with
 * SHA-256/HMAC, so the app runs where the real library is absent. It must never ship.
 * Build: gcc -std=c11 -O2 -fPIC -shared -pthread -o libmidavel_chat_mls_core_ffi.so mls_core_standin.c
 */
#define _DEFAULT_SOURCE
#include <pthread.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>

typedef struct { uint64_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;
typedef RustCallStatus Status;

#define FN(x) uniffi_midavel_chat_mls_core_ffi_fn_##x

/* ---- SHA-256 (FIPS 180-4) and HMAC-SHA256 (RFC 2104; every key here is 32 bytes) ---- */
typedef struct { uint32_t h[8]; uint8_t b[64]; uint64_t n; } Sha;
static const uint32_t K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2};
#define ROR(x, n) ((x) >> (n) | (x) << (32 - (n)))

static void sha_block(Sha *s) {
    uint32_t w[64], v[8];
    for (int i = 0; i < 16; i++)
        w[i] = (uint32_t)s->b[4 * i] << 24 | (uint32_t)s->b[4 * i + 1] << 16 | (uint32_t)s->b[4 * i + 2] << 8 | s->b[4 * i + 3];
    for (int i = 16; i < 64; i++)
        w[i] = w[i - 16] + (ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ w[i - 15] >> 3) + w[i - 7]
            + (ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ w[i - 2] >> 10);
    memcpy(v, s->h, sizeof v);
    for (int i = 0; i < 64; i++) {
        uint32_t t1 = v[7] + (ROR(v[4], 6) ^ ROR(v[4], 11) ^ ROR(v[4], 25)) + ((v[4] & v[5]) ^ (~v[4] & v[6])) + K[i] + w[i];
        uint32_t t2 = (ROR(v[0], 2) ^ ROR(v[0], 13) ^ ROR(v[0], 22)) + ((v[0] & v[1]) ^ (v[0] & v[2]) ^ (v[1] & v[2]));
        memmove(v + 1, v, 7 * sizeof *v); /* h=g g=f f=e e=d d=c c=b b=a */
        v[4] += t1;
        v[0] = t1 + t2;
    }
    for (int i = 0; i < 8; i++) s->h[i] += v[i];
}
static void sha_init(Sha *s) {
    static const uint32_t iv[8] = {0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19};
    memcpy(s->h, iv, sizeof iv);
    s->n = 0;
}
static void sha_upd(Sha *s, const void *d, size_t n) {
    for (const uint8_t *p = d; n--; p++) {
        s->b[s->n++ % 64] = *p;
        if (s->n % 64 == 0) sha_block(s);
    }
}
static void sha_fin(Sha *s, uint8_t out[32]) {
    uint64_t bits = s->n * 8;
    uint8_t pad = 0x80, zero = 0, len[8];
    sha_upd(s, &pad, 1);
    while (s->n % 64 != 56) sha_upd(s, &zero, 1);
    for (int i = 0; i < 8; i++) len[i] = (uint8_t)(bits >> (56 - 8 * i));
    sha_upd(s, len, 8);
    for (int i = 0; i < 32; i++) out[i] = (uint8_t)(s->h[i / 4] >> (24 - 8 * (i % 4)));
}
typedef struct { Sha in, out; } Hmac;
static void hmac_init(Hmac *m, const uint8_t key[32]) {
    uint8_t ip[64], op[64];
    for (int i = 0; i < 64; i++) {
        ip[i] = (i < 32 ? key[i] : 0) ^ 0x36;
        op[i] = (i < 32 ? key[i] : 0) ^ 0x5c;
    }
    sha_init(&m->in);
    sha_upd(&m->in, ip, 64);
    sha_init(&m->out);
    sha_upd(&m->out, op, 64);
}
#define hmac_upd(m, d, n) sha_upd(&(m)->in, d, n)
static void hmac_fin(Hmac *m, uint8_t out[32]) {
    sha_fin(&m->in, out);
    sha_upd(&m->out, out, 32);
    sha_fin(&m->out, out);
}
/* out = HMAC(key, label || d) */
static void hmac_l(const uint8_t key[32], const char *label, const void *d, size_t n, uint8_t out[32]) {
    Hmac m;
    hmac_init(&m, key);
    hmac_upd(&m, label, strlen(label));
    hmac_upd(&m, d, n);
    hmac_fin(&m, out);
}

/* ---- big-endian writer and reader over the UniFFI wire format ---- */
typedef struct { uint8_t *p; size_t n, cap; } Out;
typedef struct { const uint8_t *p; size_t n, off; int bad; } In;

static void be_store(uint8_t *p, uint64_t v, int bytes) {
    for (int i = 0; i < bytes; i++) p[i] = (uint8_t)(v >> 8 * (bytes - 1 - i));
}
/* Appends n bytes and returns where they start; later appends may move the buffer. */
static uint8_t *grow(Out *o, size_t n) {
    if (o->n + n > o->cap) {
        o->cap = (o->n + n) * 2 + 16;
        o->p = realloc(o->p, o->cap);
    }
    o->n += n;
    return o->p + o->n - n;
}
static void put(Out *o, const void *d, size_t n) {
    uint8_t *p = grow(o, n);
    if (n) memcpy(p, d, n);
}
static void put_be(Out *o, uint64_t v, int bytes) { be_store(grow(o, bytes), v, bytes); }
static void put_lp(Out *o, const void *d, size_t n) {
    put_be(o, n, 4);
    put(o, d, n);
}
static const uint8_t *take(In *in, size_t n) {
    if (in->bad || in->n - in->off < n) {
        in->bad = 1;
        return NULL;
    }
    in->off += n;
    return in->p + in->off - n;
}
static uint64_t get_be(In *in, int bytes) {
    const uint8_t *b = take(in, bytes);
    uint64_t v = 0;
    for (int i = 0; b && i < bytes; i++) v = v << 8 | b[i];
    return v;
}
static const uint8_t *get_lp(In *in, uint32_t *n) {
    *n = (uint32_t)get_be(in, 4);
    const uint8_t *p = take(in, *n);
    if (!p) *n = 0;
    return p ? p : (const uint8_t *)"";
}
static In in_of(const uint8_t *p, size_t n) { return (In){p, n, 0, 0}; }
/* A top-level ByteArray argument: i32 length + bytes. */
static const uint8_t *arg_bytes(RustBuffer b, uint32_t *n) {
    In in = in_of(b.data, b.len);
    return get_lp(&in, n);
}
/* Hands the bytes to Kotlin, which frees them through rustbuffer_free; nothing after an error. */
static RustBuffer done(Out *o, Status *st) {
    if (st->code) {
        free(o->p);
        return (RustBuffer){0, 0, NULL};
    }
    return (RustBuffer){o->n, o->n, o->p ? o->p : malloc(1)};
}

/* ---- errors: MlsCoreException tags in FfiConverterTypeMlsCoreError order ---- */
enum { E_EMPTY_CIPHERTEXT = 1, E_CREDENTIAL = 5, E_KEY_PACKAGE, E_GROUP, E_PROCESSING, E_WELCOME, E_CODEC, E_WIRE_FORMAT };
static int fail(Status *st, int32_t tag, const char *msg) {
    Out o = {0};
    if (st->code) return 0; /* the first error wins */
    put_be(&o, (uint32_t)tag, 4);
    if (msg) put_lp(&o, msg, strlen(msg));
    st->code = 1;
    st->error_buf = (RustBuffer){o.n, o.n, o.p};
    return 0;
}

/* ---- AEAD stand-in: nonce12 || pt XOR HMAC keystream || HMAC tag16 over lp(ad) || nonce || ct ---- */
static void keystream_xor(const uint8_t key[32], const uint8_t nonce[12], const uint8_t *in, size_t n, uint8_t *out) {
    for (size_t i = 0; i < n; i += 32) {
        uint8_t blk[32], ctr[20];
        memcpy(ctr, nonce, 12);
        be_store(ctr + 12, i / 32, 8);
        hmac_l(key, "K", ctr, 20, blk);
        for (size_t j = 0; j < 32 && i + j < n; j++) out[i + j] = in[i + j] ^ blk[j];
    }
}
static void tag_of(const uint8_t key[32], const uint8_t *ad, size_t adn, const uint8_t *nonce_ct, size_t n, uint8_t tag[32]) {
    Hmac m;
    uint8_t l[4];
    be_store(l, adn, 4);
    hmac_init(&m, key);
    hmac_upd(&m, "T", 1);
    hmac_upd(&m, l, 4);
    hmac_upd(&m, ad, adn);
    hmac_upd(&m, nonce_ct, n);
    hmac_fin(&m, tag);
}
/* out has room for n + 28 bytes */
static void seal(const uint8_t key[32], const uint8_t *ad, size_t adn, const uint8_t *pt, size_t n, uint8_t *out) {
    uint8_t tag[32];
    getrandom(out, 12, 0);
    keystream_xor(key, out, pt, n, out + 12);
    tag_of(key, ad, adn, out, 12 + n, tag);
    memcpy(out + 12 + n, tag, 16);
}
/* out has room for n - 28 bytes; returns 0 when the tag does not verify */
static int open_env(const uint8_t key[32], const uint8_t *ad, size_t adn, const uint8_t *env, size_t n, uint8_t *out) {
    uint8_t tag[32];
    tag_of(key, ad, adn, env, n - 16, tag);
    if (memcmp(tag, env + n - 16, 16)) return 0;
    keystream_xor(key, env, env + 12, n - 28, out);
    return 1;
}
/* Exporter KDF: T_i = HMAC(key, T_{i-1} || lp(label) || lp(ctx) || u32 i) */
static void kdf(const uint8_t key[32], const void *label, size_t ln, const void *ctx, size_t cn, uint8_t *out, size_t n) {
    uint8_t t[32], b[4];
    for (uint32_t i = 1; (size_t)(i - 1) * 32 < n; i++) {
        Hmac m;
        size_t at = (size_t)(i - 1) * 32;
        hmac_init(&m, key);
        if (i > 1) hmac_upd(&m, t, 32);
        be_store(b, ln, 4);
        hmac_upd(&m, b, 4);
        hmac_upd(&m, label, ln);
        be_store(b, cn, 4);
        hmac_upd(&m, b, 4);
        hmac_upd(&m, ctx, cn);
        be_store(b, i, 4);
        hmac_upd(&m, b, 4);
        hmac_fin(&m, t);
        memcpy(out + at, t, n - at < 32 ? n - at : 32);
    }
}

/* ---- handles: Arc-like; every handle passed in is a fresh clone that the callee drops ---- */
typedef struct { atomic_long refs; } Hdr;
typedef struct { Hdr h; int32_t suite; uint8_t sk[32], pk[32]; uint32_t idlen; char id[]; } Device;
#define MAX_LEAVES 64
typedef struct {
    uint64_t epoch;
    uint8_t secret[32];
    uint32_t me;
    int active;
    uint8_t used[MAX_LEAVES], pk[MAX_LEAVES][32];
} State;
typedef struct { Hdr h; State s; uint32_t gidlen; uint8_t gid[]; } Group;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER; /* guards every Group's State */

static void *obj_new(size_t n) {
    Hdr *h = calloc(1, n);
    atomic_init(&h->refs, 1);
    return h;
}
static void *obj_ref(void *p) {
    atomic_fetch_add(&((Hdr *)p)->refs, 1);
    return p;
}
static void obj_unref(void *p) {
    if (p && atomic_fetch_sub(&((Hdr *)p)->refs, 1) == 1) free(p);
}
/* Drops the handles a call consumed and returns its output. */
static RustBuffer release(void *a, void *b, Out *o, Status *st) {
    obj_unref(a);
    obj_unref(b);
    return done(o, st);
}

/* ---- load-time checks ---- */
uint32_t ffi_midavel_chat_mls_core_ffi_uniffi_contract_version(void) { return 26; }
#define CK(name, v) uint16_t uniffi_midavel_chat_mls_core_ffi_checksum_##name(void) { return v; }
CK(func_default_cipher_suite_policy, 64165) CK(func_derive_status_recipient_secret, 40932)
CK(func_open_status_payload, 43504) CK(func_openmls_version, 1099) CK(func_reject_plaintext_canary, 5764)
CK(func_reject_private_key_material, 57452) CK(func_seal_status_payload, 35821)
CK(func_validate_ciphertext_message_bytes, 45871) CK(func_validate_key_package_bytes, 51615)
CK(method_device_cipher_suite, 29618) CK(method_device_create_key_package, 7138) CK(method_device_identity, 49575)
CK(method_device_signature_public_key, 42287) CK(method_device_signing_key_bytes, 19821)
CK(method_group_add_members, 11355) CK(method_group_apply_commit, 4358) CK(method_group_decrypt, 60318)
CK(method_group_encrypt, 10884) CK(method_group_epoch, 18969) CK(method_group_export_ratchet_tree, 42013)
CK(method_group_export_secret, 46427) CK(method_group_group_id, 23923) CK(method_group_member_count, 58917)
CK(method_group_remove_members, 57095) CK(method_group_self_update, 17110)
CK(constructor_device_from_signing_key, 43881) CK(constructor_device_new, 20198)
CK(constructor_group_create, 39881) CK(constructor_group_from_welcome, 11936)

/* ---- RustBuffer: malloc'd, so buffers from either side are freed with free() ---- */
RustBuffer ffi_midavel_chat_mls_core_ffi_rustbuffer_alloc(uint64_t size, Status *st) {
    return (RustBuffer){size, size, calloc(size ? size : 1, 1)};
}
void ffi_midavel_chat_mls_core_ffi_rustbuffer_free(RustBuffer b, Status *st) { free(b.data); }

RustBuffer FN(func_default_cipher_suite_policy)(Status *st) {
    Out o = {0};
    put_be(&o, 1, 4); /* MTI_X25519_AES128_GCM_SHA256_ED25519 */
    return done(&o, st);
}

/* ---- Device: sk random (or restored), pk = SHA-256("MLSPK" || sk), signing key = "MLSSK001" || sk ---- */
static Device *device_make(RustBuffer id, RustBuffer suite, const uint8_t *sk, Status *st) {
    In s = in_of(suite.data, suite.len);
    int32_t cs = (int32_t)get_be(&s, 4);
    Device *d = NULL;
    if (id.len == 0) {
        fail(st, E_CREDENTIAL, "empty identity");
    } else if (cs < 1 || cs > 3) {
        fail(st, E_CODEC, "unknown cipher suite");
    } else {
        Sha h;
        d = obj_new(sizeof *d + id.len);
        d->suite = cs;
        d->idlen = (uint32_t)id.len;
        memcpy(d->id, id.data, id.len);
        if (sk) memcpy(d->sk, sk, 32);
        else getrandom(d->sk, 32, 0);
        sha_init(&h);
        sha_upd(&h, "MLSPK", 5);
        sha_upd(&h, d->sk, 32);
        sha_fin(&h, d->pk);
    }
    free(id.data); free(suite.data);
    return d;
}
void *FN(constructor_device_new)(RustBuffer id, RustBuffer suite, Status *st) { return device_make(id, suite, NULL, st); }
void *FN(constructor_device_from_signing_key)(RustBuffer id, RustBuffer suite, RustBuffer key, Status *st) {
    uint32_t n;
    const uint8_t *k = arg_bytes(key, &n);
    Device *d = NULL;
    if (n != 40 || memcmp(k, "MLSSK001", 8)) {
        fail(st, E_CREDENTIAL, "malformed signing key");
        free(id.data); free(suite.data);
    } else {
        d = device_make(id, suite, k + 8, st);
    }
    free(key.data);
    return d;
}
void *FN(clone_device)(void *p, Status *st) { return obj_ref(p); }
void FN(free_device)(void *p, Status *st) { obj_unref(p); }
RustBuffer FN(method_device_cipher_suite)(Device *d, Status *st) {
    Out o = {0};
    put_be(&o, (uint32_t)d->suite, 4);
    return release(d, NULL, &o, st);
}
RustBuffer FN(method_device_identity)(Device *d, Status *st) {
    Out o = {0};
    put(&o, d->id, d->idlen);
    return release(d, NULL, &o, st);
}
RustBuffer FN(method_device_signature_public_key)(Device *d, Status *st) {
    Out o = {0};
    put_lp(&o, d->pk, 32);
    return release(d, NULL, &o, st);
}
RustBuffer FN(method_device_signing_key_bytes)(Device *d, Status *st) {
    Out o = {0};
    put_be(&o, 40, 4);
    put(&o, "MLSSK001", 8);
    put(&o, d->sk, 32);
    return release(d, NULL, &o, st);
}
/* KeyPackageWire: key package "MKP1" || u32 suite || lp(identity) || pk || rnd16, ref = SHA-256("MKPREF" || kp) */
RustBuffer FN(method_device_create_key_package)(Device *d, Status *st) {
    Out kp = {0}, o = {0};
    uint8_t ref[32];
    Sha h;
    put(&kp, "MKP1", 4);
    put_be(&kp, (uint32_t)d->suite, 4);
    put_lp(&kp, d->id, d->idlen);
    put(&kp, d->pk, 32);
    getrandom(grow(&kp, 16), 16, 0);
    sha_init(&h);
    sha_upd(&h, "MKPREF", 6);
    sha_upd(&h, kp.p, kp.n);
    sha_fin(&h, ref);
    put_lp(&o, kp.p, kp.n);
    put_lp(&o, ref, 32);
    free(kp.p);
    return release(d, NULL, &o, st);
}

/* ---- Group state: ratchet tree = "MRT1" || u32 n || n x (u8 used || pk if used) ---- */
static int leaf_of(const State *s, const uint8_t *pk) {
    for (int i = 0; i < MAX_LEAVES; i++)
        if (s->used[i] && !memcmp(s->pk[i], pk, 32)) return i;
    return -1;
}
static void put_tree(Out *o, const State *s) {
    uint32_t n = MAX_LEAVES;
    while (n && !s->used[n - 1]) n--;
    put(o, "MRT1", 4);
    put_be(o, n, 4);
    for (uint32_t i = 0; i < n; i++) {
        put(o, &s->used[i], 1);
        if (s->used[i]) put(o, s->pk[i], 32);
    }
}
static int get_tree(In *in, State *s) {
    const uint8_t *m = take(in, 4);
    uint32_t n = (uint32_t)get_be(in, 4);
    if (in->bad || memcmp(m, "MRT1", 4) || n > MAX_LEAVES) return 0;
    for (uint32_t i = 0; i < n && !in->bad; i++) {
        const uint8_t *u = take(in, 1), *k;
        if (u && *u && (k = take(in, 32))) {
            s->used[i] = 1;
            memcpy(s->pk[i], k, 32);
        }
    }
    return !in->bad && in->off == in->n;
}
/* The device must hold this handle's own leaf. Called with the lock held. */
static int member(Group *g, Device *d, Status *st) {
    if (!g->s.active) return fail(st, E_GROUP, "removed from group");
    if (memcmp(g->s.pk[g->s.me], d->pk, 32)) return fail(st, E_GROUP, "device is not this group's member");
    return 1;
}

void *FN(constructor_group_create)(Device *d, RustBuffer gb, Status *st) {
    uint32_t n;
    const uint8_t *gid = arg_bytes(gb, &n);
    Group *g = obj_new(sizeof *g + n);
    g->gidlen = n;
    memcpy(g->gid, gid, n);
    getrandom(g->s.secret, 32, 0);
    g->s.active = 1;
    g->s.used[0] = 1;
    memcpy(g->s.pk[0], d->pk, 32);
    free(gb.data);
    obj_unref(d);
    return g;
}
/* welcome = "MWL1" || lp(gid) || u64 epoch || secret32 || lp(tree) */
void *FN(constructor_group_from_welcome)(Device *d, RustBuffer wb, RustBuffer tb, Status *st) {
    uint32_t wn, gl, tn, rn = 0;
    const uint8_t *w = arg_bytes(wb, &wn), *rt = NULL;
    In ti = in_of(tb.data, tb.len), x = in_of(w, wn), y;
    if (get_be(&ti, 1)) rt = get_lp(&ti, &rn);
    const uint8_t *m = take(&x, 4), *gid = get_lp(&x, &gl);
    State s = {.epoch = get_be(&x, 8), .active = 1};
    const uint8_t *sec = take(&x, 32), *tree = get_lp(&x, &tn);
    Group *g = NULL;
    int me = -1;
    y = in_of(tree, tn);
    if (x.bad || x.off != wn || memcmp(m, "MWL1", 4) || !get_tree(&y, &s)) {
        fail(st, E_WELCOME, "malformed welcome");
    } else if (rt && (rn != tn || memcmp(rt, tree, tn))) {
        fail(st, E_WELCOME, "ratchet tree does not match welcome");
    } else if ((me = leaf_of(&s, d->pk)) < 0) {
        fail(st, E_WELCOME, "welcome is not for this device");
    } else {
        memcpy(s.secret, sec, 32);
        s.me = (uint32_t)me;
        g = obj_new(sizeof *g + gl);
        g->s = s;
        g->gidlen = gl;
        memcpy(g->gid, gid, gl);
    }
    free(wb.data); free(tb.data);
    obj_unref(d);
    return g;
}
void *FN(clone_group)(void *p, Status *st) { return obj_ref(p); }
void FN(free_group)(void *p, Status *st) { obj_unref(p); }

/*
 * commit = "MCM1" || lp(gid) || u64 epoch || u32 committer || u8 op || lp(items) || rnd16 || mac32,
 * mac = HMAC(epoch secret, everything before it); op 1 adds pks, 2 removes u32 leaf indices, 3 updates.
 * Every member applies it the same way, so all reach the same tree, epoch and secret.
 */
static int apply(Group *g, const uint8_t *c, size_t n, Status *st) {
    In in = in_of(c, n);
    uint32_t gl, il;
    const uint8_t *m = take(&in, 4), *gid = get_lp(&in, &gl);
    uint64_t epoch = get_be(&in, 8);
    uint32_t who = (uint32_t)get_be(&in, 4), op = (uint32_t)get_be(&in, 1);
    const uint8_t *items = get_lp(&in, &il);
    take(&in, 16);
    size_t body = in.off;
    const uint8_t *mac = take(&in, 32);
    uint8_t want[32];
    State t = g->s;
    if (in.bad || in.off != n) return fail(st, E_CODEC, "truncated commit");
    if (memcmp(m, "MCM1", 4)) return fail(st, E_WIRE_FORMAT, "not a commit");
    if (gl != g->gidlen || memcmp(gid, g->gid, gl) || epoch != t.epoch) return fail(st, E_PROCESSING, "commit for another group or epoch");
    hmac_l(t.secret, "", c, body, want);
    if (memcmp(want, mac, 32) || who >= MAX_LEAVES || !t.used[who]) return fail(st, E_PROCESSING, "commit authentication failed");
    for (uint32_t k = 0; op == 1 && k + 32 <= il; k += 32) {
        int j = 0;
        while (j < MAX_LEAVES && t.used[j]) j++;
        if (j == MAX_LEAVES) return fail(st, E_GROUP, "group is full");
        t.used[j] = 1;
        memcpy(t.pk[j], items + k, 32);
    }
    for (uint32_t k = 0; op == 2 && k + 4 <= il; k += 4) {
        In r = in_of(items + k, 4);
        uint32_t leaf = (uint32_t)get_be(&r, 4);
        if (leaf < MAX_LEAVES) t.used[leaf] = 0;
        if (leaf == t.me) t.active = 0;
    }
    t.epoch++;
    hmac_l(g->s.secret, "next", mac, 32, t.secret);
    if (!t.active) memset(t.secret, 0, 32);
    g->s = t;
    return 1;
}
/* Builds a commit, merges it at once (so the committer never applies its own commit), and returns
 * CommitBundle = lp(commit) || welcome? || groupInfo? (always none). Called with the lock held. */
static void commit(Group *g, uint32_t op, Out *items, Out *o, Status *st) {
    Out c = {0};
    uint8_t mac[32];
    put(&c, "MCM1", 4);
    put_lp(&c, g->gid, g->gidlen);
    put_be(&c, g->s.epoch, 8);
    put_be(&c, g->s.me, 4);
    put_be(&c, op, 1);
    put_lp(&c, items->p, items->n);
    getrandom(grow(&c, 16), 16, 0);
    hmac_l(g->s.secret, "", c.p, c.n, mac);
    put(&c, mac, 32);
    if (apply(g, c.p, c.n, st)) {
        put_lp(o, c.p, c.n);
        put_be(o, op == 1, 1);
        if (op == 1) {
            Out w = {0}, t = {0};
            put(&w, "MWL1", 4);
            put_lp(&w, g->gid, g->gidlen);
            put_be(&w, g->s.epoch, 8);
            put(&w, g->s.secret, 32);
            put_tree(&t, &g->s);
            put_lp(&w, t.p, t.n);
            put_lp(o, w.p, w.n);
            free(w.p);
            free(t.p);
        }
        put_be(o, 0, 1);
    }
    free(c.p);
}
RustBuffer FN(method_group_add_members)(Group *g, Device *d, RustBuffer kb, Status *st) {
    In in = in_of(kb.data, kb.len);
    Out items = {0}, o = {0};
    pthread_mutex_lock(&lock);
    if (member(g, d, st)) {
        uint32_t cnt = (uint32_t)get_be(&in, 4);
        for (uint32_t i = 0; i < cnt && !st->code; i++) {
            uint32_t n, idn;
            const uint8_t *kp = get_lp(&in, &n);
            In k = in_of(kp, n);
            const uint8_t *m = take(&k, 4);
            uint32_t suite = (uint32_t)get_be(&k, 4);
            get_lp(&k, &idn);
            const uint8_t *pk = take(&k, 32);
            take(&k, 16);
            if (k.bad || k.off != n || memcmp(m, "MKP1", 4)) fail(st, E_KEY_PACKAGE, "malformed key package");
            else if (suite != (uint32_t)d->suite) fail(st, E_KEY_PACKAGE, "cipher suite mismatch");
            else if (leaf_of(&g->s, pk) >= 0) fail(st, E_GROUP, "already a member");
            else put(&items, pk, 32);
        }
        if (!st->code) commit(g, 1, &items, &o, st);
    }
    pthread_mutex_unlock(&lock);
    free(items.p); free(kb.data);
    return release(g, d, &o, st);
}
RustBuffer FN(method_group_remove_members)(Group *g, Device *d, RustBuffer ib, Status *st) {
    In in = in_of(ib.data, ib.len);
    Out items = {0}, o = {0};
    pthread_mutex_lock(&lock);
    if (member(g, d, st)) {
        uint32_t cnt = (uint32_t)get_be(&in, 4);
        for (uint32_t i = 0; i < cnt && !st->code; i++) {
            uint32_t leaf = (uint32_t)get_be(&in, 4);
            if (in.bad || leaf >= MAX_LEAVES || !g->s.used[leaf] || leaf == g->s.me) fail(st, E_GROUP, "invalid member index");
            else put_be(&items, leaf, 4);
        }
        if (!st->code) commit(g, 2, &items, &o, st);
    }
    pthread_mutex_unlock(&lock);
    free(items.p); free(ib.data);
    return release(g, d, &o, st);
}
RustBuffer FN(method_group_self_update)(Group *g, Device *d, Status *st) {
    Out items = {0}, o = {0};
    pthread_mutex_lock(&lock);
    if (member(g, d, st)) commit(g, 3, &items, &o, st);
    pthread_mutex_unlock(&lock);
    return release(g, d, &o, st);
}
/* CommitInfo = u64 epochBefore || u64 epochAfter || lp(gid) */
RustBuffer FN(method_group_apply_commit)(Group *g, Device *d, RustBuffer cb, Status *st) {
    uint32_t n;
    const uint8_t *c = arg_bytes(cb, &n);
    Out o = {0};
    pthread_mutex_lock(&lock);
    uint64_t before = g->s.epoch;
    if (member(g, d, st) && apply(g, c, n, st)) {
        put_be(&o, before, 8);
        put_be(&o, g->s.epoch, 8);
        put_lp(&o, g->gid, g->gidlen);
    }
    pthread_mutex_unlock(&lock);
    free(cb.data);
    return release(g, d, &o, st);
}
/* application message = header "MAM1" || lp(gid) || u64 epoch, then the AEAD envelope with the
 * header as associated data, keyed by HMAC(epoch secret, "app") */
RustBuffer FN(method_group_encrypt)(Group *g, Device *d, RustBuffer pb, Status *st) {
    uint32_t n;
    const uint8_t *pt = arg_bytes(pb, &n);
    Out o = {0};
    pthread_mutex_lock(&lock);
    if (member(g, d, st)) {
        uint8_t key[32];
        put_be(&o, 0, 4); /* ApplicationMessage.ciphertext length, set below */
        put(&o, "MAM1", 4);
        put_lp(&o, g->gid, g->gidlen);
        put_be(&o, g->s.epoch, 8);
        size_t hn = o.n - 4;
        uint8_t *env = grow(&o, n + 28);
        hmac_l(g->s.secret, "app", NULL, 0, key);
        seal(key, o.p + 4, hn, pt, n, env);
        be_store(o.p, o.n - 4, 4);
    }
    pthread_mutex_unlock(&lock);
    free(pb.data);
    return release(g, d, &o, st);
}
RustBuffer FN(method_group_decrypt)(Group *g, Device *d, RustBuffer cb, Status *st) {
    uint32_t n, gl;
    const uint8_t *c = arg_bytes(cb, &n);
    In in = in_of(c, n);
    take(&in, 4);
    const uint8_t *gid = get_lp(&in, &gl);
    uint64_t epoch = get_be(&in, 8);
    size_t hn = in.off;
    Out o = {0};
    pthread_mutex_lock(&lock);
    if (!member(g, d, st)) {
        /* the error is set */
    } else if (n == 0) {
        fail(st, E_EMPTY_CIPHERTEXT, NULL);
    } else if (n < 4 || memcmp(c, "MAM1", 4)) {
        fail(st, E_WIRE_FORMAT, "not an application message");
    } else if (in.bad || n - hn < 28) {
        fail(st, E_CODEC, "truncated application message");
    } else if (gl != g->gidlen || memcmp(gid, g->gid, gl) || epoch != g->s.epoch) {
        fail(st, E_PROCESSING, "message for another group or epoch");
    } else {
        uint8_t key[32], *pt;
        put_be(&o, n - hn - 28, 4);
        pt = grow(&o, n - hn - 28);
        hmac_l(g->s.secret, "app", NULL, 0, key);
        if (!open_env(key, c, hn, c + hn, n - hn, pt)) fail(st, E_PROCESSING, "message authentication failed");
    }
    pthread_mutex_unlock(&lock);
    free(cb.data);
    return release(g, d, &o, st);
}
/* Called with the lock held by a member; the same for every member in the same epoch. */
static void exporter(Group *g, const void *label, size_t ln, const void *ctx, size_t cn, uint64_t len, Out *o, Status *st) {
    uint8_t key[32];
    if (len > 255 * 32) {
        fail(st, E_GROUP, "export length too large");
        return;
    }
    hmac_l(g->s.secret, "exporter", NULL, 0, key);
    put_be(o, len, 4);
    kdf(key, label, ln, ctx, cn, grow(o, len), len);
}
RustBuffer FN(method_group_export_secret)(Group *g, Device *d, RustBuffer lb, RustBuffer cb, uint64_t len, Status *st) {
    uint32_t cn;
    const uint8_t *ctx = arg_bytes(cb, &cn);
    Out o = {0};
    pthread_mutex_lock(&lock);
    if (member(g, d, st)) exporter(g, lb.data, lb.len, ctx, cn, len, &o, st);
    pthread_mutex_unlock(&lock);
    free(lb.data); free(cb.data);
    return release(g, d, &o, st);
}
RustBuffer FN(method_group_export_ratchet_tree)(Group *g, Status *st) {
    Out t = {0}, o = {0};
    pthread_mutex_lock(&lock);
    put_tree(&t, &g->s);
    pthread_mutex_unlock(&lock);
    put_lp(&o, t.p, t.n);
    free(t.p);
    return release(g, NULL, &o, st);
}
RustBuffer FN(method_group_group_id)(Group *g, Status *st) {
    Out o = {0};
    put_lp(&o, g->gid, g->gidlen);
    return release(g, NULL, &o, st);
}
uint64_t FN(method_group_epoch)(Group *g, Status *st) {
    pthread_mutex_lock(&lock);
    uint64_t e = g->s.epoch;
    pthread_mutex_unlock(&lock);
    obj_unref(g);
    return e;
}
uint64_t FN(method_group_member_count)(Group *g, Status *st) {
    uint64_t n = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_LEAVES; i++) n += g->s.used[i];
    pthread_mutex_unlock(&lock);
    obj_unref(g);
    return n;
}

/* ---- status secrets: the group exporter, so poster and recipient derive the same 32 bytes ---- */
RustBuffer FN(func_derive_status_recipient_secret)(Group *g, Device *d, RustBuffer rid, RustBuffer sid, Status *st) {
    static const char label[] = "midavel status recipient v1";
    Out ctx = {0}, o = {0};
    put_lp(&ctx, rid.data, rid.len);
    put_lp(&ctx, sid.data, sid.len);
    pthread_mutex_lock(&lock);
    if (member(g, d, st)) exporter(g, label, sizeof label - 1, ctx.p, ctx.n, 32, &o, st);
    pthread_mutex_unlock(&lock);
    free(ctx.p); free(rid.data); free(sid.data);
    return release(g, d, &o, st);
}
RustBuffer FN(func_seal_status_payload)(RustBuffer kb, RustBuffer pb, RustBuffer ab, Status *st) {
    uint32_t kn, pn, an;
    const uint8_t *k = arg_bytes(kb, &kn), *pt = arg_bytes(pb, &pn), *ad = arg_bytes(ab, &an);
    Out o = {0};
    if (kn != 32) {
        fail(st, E_GROUP, "aead_invalid_secret_length");
    } else {
        put_be(&o, pn + 28, 4);
        seal(k, ad, an, pt, pn, grow(&o, pn + 28));
    }
    free(kb.data); free(pb.data); free(ab.data);
    return done(&o, st);
}
RustBuffer FN(func_open_status_payload)(RustBuffer kb, RustBuffer eb, RustBuffer ab, Status *st) {
    uint32_t kn, en, an;
    const uint8_t *k = arg_bytes(kb, &kn), *env = arg_bytes(eb, &en), *ad = arg_bytes(ab, &an);
    Out o = {0};
    if (kn != 32) {
        fail(st, E_GROUP, "aead_invalid_secret_length");
    } else if (en < 28) {
        fail(st, E_GROUP, "aead_envelope_too_short");
    } else {
        put_be(&o, en - 28, 4);
        if (!open_env(k, ad, an, env, en, grow(&o, en - 28))) fail(st, E_GROUP, "aead_open_failed");
    }
    free(kb.data); free(eb.data); free(ab.data);
    return done(&o, st);
}
