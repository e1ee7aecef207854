/*
 * Stand-in shared by libsystemimage and libmbwrapper (the SDK's native libraries, which these
 * machines lack): the frame that an RBPFrame's nativeReference points to. One malloc'd block,
 * freed by RBPFrame.nativeFinalize.
 */
#ifndef FRAME_H
#define FRAME_H

#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int width, height;
    uint16_t *thermal; /* width*height samples, hundredths of a kelvin, row by row */
    uint8_t *visual;   /* width*height RGBA pixels */
} frame_t;

static inline frame_t *frame_new(int width, int height, const void *thermal, const void *visual) {
    size_t n = (size_t) width * height;
    frame_t *f = malloc(sizeof(frame_t) + n * 2 + n * 4);
    f->width = width;
    f->height = height;
    f->thermal = (uint16_t *) (f + 1);
    f->visual = (uint8_t *) (f->thermal + n);
    if (thermal) memcpy(f->thermal, thermal, n * 2);
    if (visual) memcpy(f->visual, visual, n * 4);
    return f;
}

static inline uint8_t clamp255(int v) {
    return (uint8_t) (v < 0 ? 0 : v > 255 ? 255 : v);
}

#endif
