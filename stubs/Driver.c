/*
 * Stand-in for the native library Driver and the USB RFID reader behind it, which these machines
 * lack. It keeps one reader in memory and answers each frame from the frame and the state it holds.
 * The tags in its field come from the setting RFID_TAGS: UIDs of 16 hex digits, comma-separated.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RX_BUF 96
#define TX_BUF 64
#define BLOCKS 28
#define BLOCK_SIZE 4

enum { READY, QUIET, SELECTED };

typedef struct {
    unsigned char uid[8];
    int state;
    unsigned char locked[BLOCKS];
    unsigned char blocks[BLOCKS][BLOCK_SIZE];
} Tag;

typedef struct {
    int rf;
    int ntags;
    Tag *tags;
    int *rest; /* the tags that an inventory has still to give, by index */
    int nrest;
    unsigned char reply[256];
    int reply_len;
} Reader;

/* SW-REV(2) D-REV HW-TYPE SW-TYPE TR-TYPE(2) RX-BUF(2) TX-BUF(2), MSB first */
static const unsigned char FIRMWARE[11] = { 0x01, 0x00, 0x00, 0x01, 0x40, 0x00, 0x03, 0, RX_BUF, 0, TX_BUF };
/* DEV_ID(4), then 12 bytes of licence words */
static const unsigned char DEVICE[16] = { 0x00, 0x00, 0x15, 0x69 };

static unsigned crc16(const unsigned char *p, int n) {
    unsigned crc = 0xFFFF;
    while (n--) {
        crc ^= *p++;
        for (int i = 0; i < 8; i++)
            crc = crc & 1 ? (crc >> 1) ^ 0x8408 : crc >> 1;
    }
    return crc;
}

/* Block adr to adr + n - 1 must exist, and for a write be unlocked; else an ISO 15693 error. */
static int check_blocks(Tag *t, int adr, int n, int writing, unsigned char *out, int *len) {
    for (int b = adr; b < adr + n; b++)
        if (b >= BLOCKS || (writing && t->locked[b])) {
            out[0] = b >= BLOCKS ? 0x10 : 0x12;
            out[1] = b;
            *len = 2;
            return 0x95;
        }
    return 0x00;
}

/* A new inventory takes every tag that is not quiet; each reply gives as many as TX-BUF holds. */
static int inventory(Reader *r, int more, unsigned char *out, int *len) {
    if (!more || r->nrest == 0) {
        r->nrest = 0;
        for (int i = 0; i < r->ntags; i++)
            if (r->tags[i].state != QUIET)
                r->rest[r->nrest++] = i;
    }
    if (r->nrest == 0)
        return 0x01;
    int k = (TX_BUF - 7) / 10;
    if (k > r->nrest)
        k = r->nrest;
    out[0] = k;
    for (int i = 0; i < k; i++) {
        out[1 + 10 * i] = 0x03; /* TR-TYPE */
        out[2 + 10 * i] = 0x00; /* DSFID */
        memcpy(out + 3 + 10 * i, r->tags[r->rest[i]].uid, 8);
    }
    r->nrest -= k;
    memmove(r->rest, r->rest + k, r->nrest * sizeof(int));
    *len = 1 + 10 * k;
    return r->nrest ? 0x94 : 0x00;
}

/* An ISO 15693 command: command, MODE, the UID in addressed mode, then its data (n bytes in all). */
static int host(Reader *r, const unsigned char *d, int n, unsigned char *out, int *len) {
    if (n < 2 || d[1] > 0x02 || (d[0] == 0x01 ? n != 2 : d[1] == 0x01 && n < 10))
        return 0x81;
    if (!r->rf)
        return 0x01;
    if (d[0] == 0x01) /* inventory, MODE 00 new, 01 more data */
        return inventory(r, d[1], out, len);
    Tag *t = NULL;
    for (int i = 0; i < r->ntags && !t; i++) {
        Tag *c = &r->tags[i];
        if (d[1] == 0x00 ? c->state != QUIET : d[1] == 0x02 ? c->state == SELECTED : !memcmp(c->uid, d + 2, 8))
            t = c;
    }
    if (!t)
        return 0x01;
    int cmd = d[0], skip = d[1] == 0x01 ? 10 : 2, status;
    d += skip;
    n -= skip;
    switch (cmd) {
    case 0x02: /* stay quiet */
    case 0x25: /* select */
    case 0x26: /* reset to ready */
        if (n != 0)
            return 0x81;
        for (int i = 0; cmd == 0x25 && i < r->ntags; i++)
            if (r->tags[i].state == SELECTED)
                r->tags[i].state = READY;
        t->state = cmd == 0x02 ? QUIET : cmd == 0x25 ? SELECTED : READY;
        return 0x00;
    case 0x22: /* lock: DB-ADR DB-N */
        if (n != 2)
            return 0x81;
        if ((status = check_blocks(t, d[0], d[1], 0, out, len)))
            return status;
        memset(t->locked + d[0], 1, d[1]);
        return 0x00;
    case 0x23: /* read: DB-ADR DB-N; back DB-N DB-SIZE, then a security byte and the data a block */
        if (n != 2)
            return 0x81;
        if ((status = check_blocks(t, d[0], d[1], 0, out, len)))
            return status;
        out[0] = d[1];
        out[1] = BLOCK_SIZE;
        for (int i = 0; i < d[1]; i++) {
            out[2 + i * (BLOCK_SIZE + 1)] = t->locked[d[0] + i];
            memcpy(out + 3 + i * (BLOCK_SIZE + 1), t->blocks[d[0] + i], BLOCK_SIZE);
        }
        *len = 2 + d[1] * (BLOCK_SIZE + 1);
        return 0x00;
    case 0x24: /* write: DB-ADR DB-N DB-SIZE data */
        if (n < 3 || d[2] != BLOCK_SIZE || n != 3 + d[1] * BLOCK_SIZE)
            return 0x81;
        if ((status = check_blocks(t, d[0], d[1], 1, out, len)))
            return status;
        memcpy(t->blocks[d[0]], d + 3, d[1] * BLOCK_SIZE);
        return 0x00;
    case 0x2B: /* system info: DSFID UID AFI MEM-SIZE(2) IC-REF */
        if (n != 0)
            return 0x81;
        out[0] = 0x00;
        memcpy(out + 1, t->uid, 8);
        out[9] = 0x00;
        out[10] = BLOCKS - 1;
        out[11] = BLOCK_SIZE - 1;
        out[12] = 0x01;
        *len = 13;
        return 0x00;
    case 0x2C: /* security status: the block count, then 01 for a locked block, 00 for another */
        if (n != 0)
            return 0x81;
        out[0] = BLOCKS;
        memcpy(out + 1, t->locked, BLOCKS);
        *len = 1 + BLOCKS;
        return 0x00;
    default:
        return 0x81;
    }
}

/* Works out the reply to a frame of size bytes whose LEN and CRC are right. */
static void handle(Reader *r, const unsigned char *f, int size) {
    static const char *MODES[] = { "unchanged", "on", "off", "flash" };
    static const int HZ[] = { 8, 4, 2, 1 };
    unsigned char out[256];
    int cmd = f[2], n = size - 5, len = 0, status = 0x00;
    const unsigned char *d = f + 3;
    int need = cmd == 0x66 || cmd == 0x6A ? 1 : cmd == 0x71 ? 8 : 0;
    if (size > RX_BUF || (cmd != 0xB0 && n != need))
        status = 0x81;
    else switch (cmd) {
    case 0x63: /* CPU reset */
        r->rf = 1;
        r->nrest = 0;
        for (int i = 0; i < r->ntags; i++)
            r->tags[i].state = READY;
        break;
    case 0x65: /* firmware info */
    case 0x66: /* controller info: 0x00 RF, 0x02 USB, 0x80 device */
        if (cmd == 0x66 && d[0] == 0x80) {
            memcpy(out, DEVICE, len = 16);
        } else if (cmd == 0x65 || d[0] == 0x00 || d[0] == 0x02) {
            memcpy(out, FIRMWARE, len = 11);
            if (cmd == 0x66 && d[0] == 0x02) { /* the USB controller fills SW-REV and HW-TYPE only */
                out[2] = 0;
                memset(out + 4, 0, 7);
            }
        } else
            status = 0x81;
        break;
    case 0x69: /* RF reset */
        for (int i = 0; i < r->ntags; i++)
            if (r->tags[i].state == QUIET)
                r->tags[i].state = READY;
        break;
    case 0x6A: /* RF on (01) or off (00) */
        r->rf = d[0];
        break;
    case 0x71: /* set output: 00 OS 00 OSF TIME_MSB TIME_LSB 00 00 */
        fprintf(stderr, "reader LEDs: green %s (%d Hz), red %s (%d Hz), time %d\n", MODES[d[1] & 3], HZ[d[3] & 3],
                MODES[d[1] >> 2 & 3], HZ[d[3] >> 2 & 3], d[4] << 8 | d[5]);
        break;
    case 0xB0:
        status = host(r, d, n, out, &len);
        break;
    default:
        status = 0x81;
    }
    unsigned char *reply = r->reply;
    reply[0] = len + 6;
    reply[1] = 0x00;
    reply[2] = cmd;
    reply[3] = status;
    memcpy(reply + 4, out, len);
    unsigned crc = crc16(reply, len + 4);
    reply[len + 4] = crc & 0xFF;
    reply[len + 5] = crc >> 8;
    r->reply_len = len + 6;
}

JNIEXPORT jlong JNICALL Java_raldemex_driver_Driver_rfid_1open(JNIEnv *env, jclass cls, jint index) {
    if (index != 0)
        return 0;
    const char *setting = getenv("RFID_TAGS");
    char *uids = strdup(setting ? setting : "");
    Reader *r = calloc(1, sizeof(Reader));
    r->rf = 1;
    r->tags = calloc(strlen(uids) + 1, sizeof(Tag));
    r->rest = calloc(strlen(uids) + 1, sizeof(int));
    for (char *uid = strtok(uids, ","); uid; uid = strtok(NULL, ",")) {
        unsigned long long value = strtoull(uid, NULL, 16);
        for (int i = 0; i < 8; i++)
            r->tags[r->ntags].uid[i] = value >> (56 - 8 * i);
        r->ntags++;
    }
    free(uids);
    return (jlong) (intptr_t) r;
}

JNIEXPORT jint JNICALL Java_raldemex_driver_Driver_rfid_1requestOUT(JNIEnv *env, jclass cls, jlong rfid, jbyteArray data, jint size) {
    Reader *r = (Reader *) (intptr_t) rfid;
    unsigned char frame[255];
    r->reply_len = 0;
    if (size < 5 || size > 255)
        return size;
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) frame);
    unsigned crc = crc16(frame, size - 2);
    if (frame[0] == size && frame[size - 2] == (crc & 0xFF) && frame[size - 1] == crc >> 8)
        handle(r, frame, size);
    return size;
}

JNIEXPORT jint JNICALL Java_raldemex_driver_Driver_rfid_1requestIN(JNIEnv *env, jclass cls, jlong rfid, jbyteArray data, jint size) {
    Reader *r = (Reader *) (intptr_t) rfid;
    int n = r->reply_len < size ? r->reply_len : size;
    (*env)->SetByteArrayRegion(env, data, 0, n, (jbyte *) r->reply);
    r->reply_len = 0;
    return n;
}

JNIEXPORT void JNICALL Java_raldemex_driver_Driver_rfid_1close(JNIEnv *env, jclass cls, jlong rfid) {
    Reader *r = (Reader *) (intptr_t) rfid;
    free(r->tags);
    free(r->rest);
    free(r);
}
