#!/usr/bin/env python3
"""Builds every resource the game reads (/a /b /c /d packed, /e to /k whole) from the plain
sources beside this file: strings-*.txt (texts), levels.txt (maps, scripts, tile animation) and
music.txt (tunes). The art is generated here: flat colour shapes with 1-px outlines, in the sizes
and cell layouts the code assumes (see shared/resources.md). Python 3 standard library only.

    python3 resources-src/make_resources.py [output dir, default src/main/resources]
"""
import os, re, struct, sys, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, '..', 'src', 'main', 'resources')

# Resource id -> path, as in GameMidlet.resourceNames ('-' marks id 155, the path "": no font).
RES = ('a:10 a:20 a:21 a:5 a:2 a:3 a:4 a:1 a:22 a:11 a:9 a:8 a:15 a:18 a:13 a:16 a:17 a:19 a:14 a:12 '
       'a:6 a:7 a:0 a:23 a:24 b:9 b:10 b:12 b:13 b:14 b:23 b:24 b:25 b:26 b:27 b:28 b:29 b:32 b:33 '
       'b:34 b:35 b:36 b:37 b:41 b:42 b:43 b:44 b:45 b:46 b:47 b:48 b:49 b:50 b:51 b:54 b:55 b:56 '
       'b:57 b:58 b:59 b:62 b:64 b:65 b:66 b:67 b:77 b:78 b:79 b:81 b:82 b:83 b:89 b:90 b:38 b:6 b:7 '
       'b:8 b:80 b:15 b:30 b:31 b:53 b:60 b:61 c:18 c:19 c:17 c:22 c:23 c:24 c:25 c:37 c:10 c:11 '
       'c:12 c:13 c:14 c:15 c:16 c:0 c:1 c:2 c:3 c:4 c:5 c:32 c:33 c:34 c:35 c:36 c:9 c:21 c:26 '
       'c:27 c:28 c:29 c:30 c:6 c:7 c:8 c:20 c:31 b:40 b:52 b:39 b:68 b:69 b:70 b:71 b:91 b:16 b:17 '
       'b:18 b:19 b:20 b:21 b:22 b:0 b:1 b:2 b:3 b:4 b:5 b:84 b:85 b:86 b:87 b:88 b:11 b:63 b:72 '
       'b:73 b:74 b:75 b:76 - d:3 d:5 d:7 d:9 d:11 d:13 d:15 d:17 d:19 d:21 d:23 d:25 d:4 d:6 d:8 '
       'd:10 d:12 d:14 d:16 d:18 d:20 d:22 d:24 d:26 d:27 d:29 d:0 d:1 d:2 d:28 d:30 e c:38 c:39 f '
       'g h i j k').split()
R = {}  # resource id -> bytes

# ---------------------------------------------------------------- images
def shade(c, f):
    return sum(min(255, int((c >> s & 255) * f)) << s for s in (16, 8, 0))

def mix(c, d, t):
    return sum(int((c >> s & 255) * (1 - t) + (d >> s & 255) * t) << s for s in (16, 8, 0))

class Img:
    """RGBA canvas. Colours are 0xRRGGBB (opaque), alpha<<24|rgb (translucent) or None."""
    def __init__(s, w, h, c=None):
        s.w, s.h, s.p = w, h, [c] * (w * h)

    def fill(s, x, y, w, h, c):
        x0, x1 = max(0, x), min(s.w, x + w)
        for yy in range(max(0, y), min(s.h, y + h)):
            if x1 > x0:
                s.p[yy * s.w + x0:yy * s.w + x1] = [c] * (x1 - x0)

    def box(s, x, y, w, h, c, o=0):
        s.fill(x, y, w, h, o)
        s.fill(x + 1, y + 1, w - 2, h - 2, c)

    def oval(s, x, y, w, h, c, o=0, ring=0):
        cx, cy, rx, ry = x + w / 2, y + h / 2, w / 2, h / 2
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                d = ((xx + .5 - cx) / rx) ** 2 + ((yy + .5 - cy) / ry) ** 2
                if d <= 1 and 0 <= xx < s.w and 0 <= yy < s.h:
                    e = ((xx + .5 - cx) / max(rx - 1, .5)) ** 2 + ((yy + .5 - cy) / max(ry - 1, .5)) ** 2
                    if ring:
                        if ((xx + .5 - cx) / (rx - ring)) ** 2 + ((yy + .5 - cy) / (ry - ring)) ** 2 >= 1:
                            s.p[yy * s.w + xx] = o
                    else:
                        s.p[yy * s.w + xx] = c if e <= 1 else o

    def tri(s, x, y, w, h, d, c, o=0):
        """Filled triangle in the box, pointing 'l', 'r' or 'd', with an outline."""
        for yy in range(h):
            for xx in range(w):
                if d == 'd':
                    a, b, n, m = yy, abs(xx + .5 - w / 2), h, w / 2
                else:
                    a, b, n, m = (xx if d == 'r' else w - 1 - xx), abs(yy + .5 - h / 2), w, h / 2
                lim = m * (1 - a / n)
                if b <= lim:
                    s.p[(y + yy) * s.w + x + xx] = c if b <= lim - 1 and a < n - 1 and a > 0 else o

    def png(s):
        """Palette PNG (colour type 3) with a tRNS chunk for the alpha of each palette entry."""
        pal = sorted(set(s.p), key=lambda c: (c is not None, c or 0))
        assert len(pal) <= 256
        idx = {c: i for i, c in enumerate(pal)}
        raw = b''.join(b'\0' + bytes(idx[c] for c in s.p[y * s.w:(y + 1) * s.w]) for y in range(s.h))
        rgb = b''.join(b'\0\0\0' if c is None else bytes((c >> 16 & 255, c >> 8 & 255, c & 255)) for c in pal)
        alpha = bytes(0 if c is None else (c >> 24) or 255 for c in pal)
        ck = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
        return (b'\x89PNG\r\n\x1a\n' + ck(b'IHDR', struct.pack('>IIBBBBB', s.w, s.h, 8, 3, 0, 0, 0)) + ck(b'PLTE', rgb)
                + (ck(b'tRNS', alpha.rstrip(b'\xff')) if None in idx or min(alpha) < 255 else b'') + ck(b'IDAT', zlib.compress(raw, 9)) + ck(b'IEND', b''))

def cells(cw, ch, n, draw, cols=None):
    """An image of n cells (row-major, cols per row); draw(img, x, y, i) paints cell i."""
    cols = cols or n
    im = Img(cw * cols, ch * (-(-n // cols)))
    for i in range(n):
        draw(im, i % cols * cw, i // cols * ch, i)
    return im

P0, P0B, P1 = 0x3070E0, 0x70B8FF, 0x30A050                  # hero 1, hero 1 upgraded, hero 2
ENEMY = [0xD03030, 0xE08020, 0xD8C820, 0x9040C0, 0x8B5A2B, 0xE070B0, 0x20A0A0, 0x808080]
ICONS = [0xE04040, 0xE09020, 0xE0E040, 0x40C040, 0x40C0C0, 0x4060E0, 0x9050E0, 0xE050C0, 0xFFFFFF, 0x806040]
GOLD, WHITE, BLACK = 0xE0B040, 0xFFFFFF, 0

def img_simple(w, h, c, o=WHITE, inner=None):
    im = Img(w, h)
    im.box(0, 0, w, h, c, o)
    if inner:
        im.box(6, 6, w - 12, h - 12, inner, o)
    return im

def backdrop(k):
    sky, blk, win = [(0x78B8E8, 0x6878A0, None), (0xE8A070, 0x704060, 0xF0D080), (0x182040, 0x303850, 0xE0D060)][k]
    im = Img(240, 220, sky)
    for s in range(5):
        top = [70, 40, 85, 25, 55][s] - 10 * k
        im.box(s * 48 + 4, top, 40, 220 - top, blk, shade(blk, .6))
        for wy in range(top + 8, 200, 16):
            if win:
                im.fill(s * 48 + 12, wy, 6, 6, win)
                im.fill(s * 48 + 28, wy, 6, 6, win)
    return im

FAM = [[0x8C8C8C, 0x8B5A2B, 0xA04030, 0x303040, 0x3C8C3C, 0x3070C0, 0xE0B030],
       [0x7080A0, 0x6A5A50, 0x707888, 0x202838, 0x2E6A5A, 0x5090D0, 0xE07020, 0xE8F0F8]]

def tileset(st):
    def tile(im, x, y, i):
        f, c = divmod(i, 6)
        col = shade(FAM[st][f], [1, .9, 1.1, .8, 1.2, .95][c])
        im.box(x, y, 24, 24, col, shade(col, .6))
        dark = shade(col, .7)
        if f == 1:                                   # wood: plank line
            im.fill(x + 1, y + 12, 22, 1, dark)
        elif f == 2:                                 # brick
            im.fill(x + 1, y + 8, 22, 1, dark); im.fill(x + 1, y + 16, 22, 1, dark)
            im.fill(x + 12, y + 1, 1, 7, dark); im.fill(x + 6, y + 9, 1, 7, dark); im.fill(x + 18, y + 9, 1, 7, dark)
        elif f == 3:                                 # door, windows (2, 3 lit), shutters
            lit = [0x6A4020, 0x101018, 0xF0D060, 0xA08840, 0x405060, 0x506070][c]
            im.box(x + 5, y + (3 if c == 0 else 5), 14, 21 if c == 0 else 14, lit, BLACK)
        elif f == 5:                                 # water: wave line
            im.fill(x + 2, y + 5 + c * 4, 20, 2, shade(col, 1.4))
        elif f == 6:                                 # lights
            n = 4 + c * 3
            im.box(x + 12 - n // 2, y + 12 - n // 2, n, n, shade(col, 1.3), WHITE)
        elif f == 7:                                 # snow
            im.fill(x + 4 + c * 2, y + 6, 2, 2, 0xA0B0C0); im.fill(x + 14, y + 14 - c, 2, 2, 0xA0B0C0)
    return cells(24, 24, [42, 48][st], tile, 6)

def corner_tiles():
    im = Img(32, 32)
    fill, bord = [6702097, 16768375, 5583616], [5583616, 12294468, 6702097]
    for t in range(4):
        ox, oy = t % 2 * 16, t // 2 * 16
        right, bottom = t % 2, t // 2
        band = [oy + 13 - i for i in range(3)] if not bottom else [oy + 2 + i for i in range(3)]
        im.fill(ox, oy + (14 if not bottom else 0), 16, 2, BLACK)
        for i, yy in enumerate(band):
            im.fill(ox, yy, 16, 1, fill[i])
        for j in range(3):
            xx = ox + (15 - j if right else j)
            im.fill(xx, oy + (11 if not bottom else 0), 1, 5, bord[j])
    return im

def images():
    im = {}
    im[0] = img_simple(160, 80, 0x203060, WHITE, 0x3050A0)
    im[1] = img_simple(200, 90, 0x602020, GOLD, 0x903030)
    im[2] = img_simple(120, 16, GOLD, WHITE)
    im[3] = img_simple(40, 16, 0x808080, WHITE)
    for k in range(3):
        im[4 + k] = backdrop(k)
    g = Img(240, 40, 0x302010)
    for x in range(0, 240, 40):
        g.box(x, 0, 40, 40, [0x503820, 0x604428][x // 40 % 2], 0x201008)
    im[7] = g
    im[8] = img_simple(7, 4, GOLD, 0x402802)
    b = Img(32, 16)
    b.tri(0, 0, 16, 16, 'r', GOLD); b.tri(16, 0, 16, 16, 'l', GOLD)   # brackets point at the icon
    im[9] = b
    s = Img(96, 24); s.box(0, 0, 96, 24, 0x705030, WHITE); s.fill(1, 1, 94, 4, 0x907050)
    im[10] = s
    d = Img(96, 80)
    for h in range(2):
        d.box(h * 48, 0, 48, 80, 0x702828, GOLD); d.box(h * 48 + 8, 8, 32, 64, 0x903838, GOLD)
    im[11] = d
    p = Img(100, 48)
    p.box(0, 0, 100, 24, 0x203070, WHITE); p.box(0, 24, 100, 24, 0x702020, WHITE)
    im[12] = p
    im[13] = Img(64, 12)
    for r, c in enumerate([0x401010, 0x101040, 0xE03030, 0x3080F0]):
        im[13].fill(0, r * 3, 64, 3, c)
    im[14] = Img(64, 18)
    for r, c in enumerate([0x301010, 0xC02020, 0xE08020, 0xE0D020, 0x40C040, 0x40A0E0]):
        im[14].fill(0, r * 3, 64, 3, c)
    def alert(im_, x, y, i):
        c = [0xF0E040, 0xF09020][i]
        im_.box(x + 2, y + 8, 14, 8, c); im_.tri(x + 14, y, 16, 24, 'r', c)
    im[15] = cells(32, 24, 2, alert)
    def face(im_, x, y, i):
        c = [P0, P1, ENEMY[0], ENEMY[1], ENEMY[2], ENEMY[3], ENEMY[5], ENEMY[6], ENEMY[7]][i]
        im_.box(x, y, 20, 20, c, WHITE if i < 2 else BLACK); im_.fill(x + 12, y + 6, 3, 3, BLACK)
    im[16] = cells(20, 20, 9, face)
    def icon(im_, x, y, i):
        im_.box(x, y, 20, 20, 0x202020, WHITE); im_.oval(x + 3, y + 3, 14, 14, ICONS[i], BLACK)
        im_.fill(x + 8, y + 8 - (i % 5), 4, 4 + (i % 5), BLACK)
    im[17] = cells(20, 20, 10, icon)
    im[18] = img_simple(92, 7, 0x202020, 0xC0A060)
    f = Img(240, 100)
    f.box(0, 0, 240, 50, 0x181828, 0x8080A0); f.box(0, 50, 240, 50, 0x181828, 0x8080A0)
    im[19] = f
    # tile sets 20..24
    def cmd(im_, x, y, i):
        if i == 0:
            im_.tri(x + 2, y + 1, 13, 14, 'r', 0x40D040)
        elif i == 1:
            im_.oval(x + 1, y + 1, 14, 14, 0x4080F0)
        elif i == 2:
            im_.tri(x + 1, y + 1, 13, 14, 'l', 0xE0D040)
        else:
            im_.box(x + 2, y + 2, 12, 12, 0xE04040); im_.fill(x + 4, y + 7, 8, 2, WHITE)
    im[20] = cells(16, 16, 4, cmd)
    im[21] = corner_tiles()
    def arrow(im_, x, y, i):
        if i < 2:
            im_.tri(x + 1, y, 8, 9, 'lr'[i], GOLD)
        else:
            im_.box(x, y + (0 if i == 2 else 3), 9, 6, 0xB09050, 0x402802)
    im[22] = cells(9, 9, 4, arrow)
    im[23], im[24] = tileset(0), tileset(1)
    return im

# ---------------------------------------------------------------- sprite sheets (TSPR)
def tspr(cw, ch, im):
    p = im.png()
    return struct.pack('>IHiHiiHHi', 0x54535052, 8, 0, 1, 0, 0, cw, ch, len(p)) + p

def figure(im, x, y, body, out, shape, pose):
    """A standing (pose 0/1) or lying (pose 2) figure in a 48x48 cell, facing right."""
    hw, hh, bw, bh, lh = [(12, 12, 20, 24, 8), (14, 12, 26, 22, 8), (10, 10, 14, 28, 10), (12, 10, 34, 16, 6)][shape]
    if pose == 2:
        im.box(x + 4, y + 48 - bw // 2 - 2, bh + lh, bw // 2, body, out)
        im.box(x + 4 + bh + lh, y + 48 - hh - 2, hw, hh, body, out)
        return
    top = 48 - lh - bh - hh
    im.box(x + 24 - hw // 2, y + top, hw, hh, body, out)
    im.fill(x + 24 + hw // 2 - 4, y + top + 3, 2, 2, out)               # eye: faces right
    im.box(x + 24 - bw // 2, y + top + hh, bw, bh, body, out)
    im.box(x + 24 - bw // 2 + 1, y + 48 - lh, bw // 2 - 2, lh, shade(body, .7), out)
    im.box(x + 24 + 1, y + 48 - lh, bw // 2 - 2, lh, shade(body, .7), out)

def body_sheet(cols, shape, out):
    """Cells: colour c normal (c), hurt (n+c), down (2n+c), for the n colours given."""
    n = len(cols)
    def draw(im, x, y, i):
        v, c = divmod(i, n)
        figure(im, x, y, [cols[c], mix(cols[c], WHITE, .6), shade(cols[c], .6)][v], out, shape, 2 if v == 2 else 0)
    return tspr(48, 48, cells(48, 48, 3 * n, draw, n))

def weapon_sheet(c, staff):
    def draw(im, x, y, i):
        if i == 0:
            im.box(x + 34, y + (8 if staff else 14), 4, 26 if staff else 20, c)
        else:
            im.box(x + 30, y + 20, 18, 4, c); im.box(x + 44, y + 17, 4, 10, c)
    return tspr(48, 48, cells(48, 48, 2, draw))

def glow_sheet(c):
    return tspr(48, 48, cells(48, 48, 2, lambda im, x, y, i: im.oval(x + 6 - 6 * i, y + 6 - 6 * i, 36 + 12 * i, 42 + 6 * i, None, c, 2)))

def sheets():
    """Sheets 25..83. Drawn ones: 27/29/28 hero bodies, 63/64/56 glows, 68-70/66-67 weapons (pose-table
    slots 0, 9, 10), 40-42 enemy bodies, 44 enemy strike/cast marks, 46 breakables, 49 projectiles,
    61 shadows, 73 drops, 74-76 auras, 77 selector, 78-83 props. The rest are only listed (small grey)."""
    sh = {i: tspr(8, 8, cells(8, 8, 8, lambda im, x, y, i: im.box(x, y, 8, 8, 0x909090))) for i in range(25, 84)}
    sh[27] = body_sheet([P0], 0, WHITE)
    sh[29] = body_sheet([P0B], 0, WHITE)
    sh[28] = body_sheet([P1], 0, WHITE)
    for i, c in ((63, 0x80FFFF), (64, GOLD), (56, 0x80FF80)):
        sh[i] = glow_sheet(c)
    for i, c in ((68, 0xC0C0C8), (69, GOLD), (70, 0xFF5030)):
        sh[i] = weapon_sheet(c, False)
    for i, c in ((66, 0x80E0E0), (67, 0xC080FF)):
        sh[i] = weapon_sheet(c, True)
    for g in range(3):
        sh[40 + g] = body_sheet(ENEMY, g + 1, BLACK)
    def mark(im, x, y, i):
        if i == 0:
            im.box(x + 36, y + 18, 10, 8, 0xF04040)
        else:
            im.oval(x + 16, y, 16, 12, 0xF0F060)
    sh[44] = tspr(48, 48, cells(48, 48, 2, mark))
    def brk(im, x, y, i):
        k, v = divmod(i, 3)
        c = [0xB07838, 0xD08850][k]
        if v == 2:
            for dx, dy in ((8, 40), (20, 42), (30, 39)):
                im.box(x + dx, y + dy, 8, 6, c)
        elif k == 0:
            im.box(x + 10, y + 20, 28, 28, c); im.fill(x + 11, y + 33, 26, 2, shade(c, .6))
        else:
            im.oval(x + 12, y + 16, 24, 32, c)
        if v == 1:
            im.fill(x + 18, y + 24, 2, 16, BLACK); im.fill(x + 20, y + 30, 8, 2, BLACK)
    sh[46] = tspr(48, 48, cells(48, 48, 6, brk))
    def shot(im, x, y, i):
        k, v = divmod(i, 2)
        c = [0xF08020, 0x40E0F0, 0xF0E040, 0xF040F0, 0xC0A080][k]
        if k == 2:
            im.oval(x + 4 + 4 * v, y + 8 + 4 * v, 40 - 8 * v, 40 - 8 * v, None, c, 4)
        elif k == 4:
            im.box(x + 4, y + 34 + 2 * v, 40, 14 - 2 * v, c)
        else:
            im.oval(x + 16 + 2 * v, y + 16 + 2 * v, 16 - 4 * v, 16 - 4 * v, c)
    sh[49] = tspr(48, 48, cells(48, 48, 10, shot))
    sh[61] = tspr(32, 12, cells(32, 12, 5, lambda im, x, y, i: im.oval(
        x + (6 if i == 1 else 0), y + (2 if i == 1 else 0), 20 if i == 1 else 32, 8 if i == 1 else 12,
        0x60000000 if i < 2 else None, 0x60000000 if i < 2 else [0x4080FF, 0x40FF80, 0xFFD040][i - 2], 0 if i < 2 else 2)))
    def item(im, x, y, i):
        c = [0xE03030, 0xE03030, 0x3080F0, 0x3080F0, GOLD, GOLD][i]
        n = 10 if i % 2 == 0 else 14
        o = (16 - n) // 2
        if i < 2:
            im.box(x + o, y + 16 - n, n, n, c, WHITE); im.fill(x + 7, y + 18 - n, 2, n - 4, WHITE)
        elif i < 4:
            im.oval(x + o, y + 16 - n, n, n, c, WHITE)
        else:
            im.tri(x + o, y + 16 - n, n, n, 'd', c, WHITE); im.fill(x + o + 1, y + 16 - n, n - 2, 2, c)
    sh[73] = tspr(16, 16, cells(16, 16, 6, item))
    for k, c in enumerate((0x4080FF, 0x40FF80, 0xFFD040)):
        sh[74 + k] = tspr(48, 16, cells(48, 16, 4, lambda im, x, y, i, c=c: im.oval(x + 8 - 2 * i, y + 2, 32 + 4 * i, 12, None, c, 2)))
    sh[77] = tspr(16, 16, cells(16, 16, 2, lambda im, x, y, i: im.tri(x + 1, y + 2 + 2 * i, 14, 12, 'd', [0xFFE040, 0xFF9020][i])))
    # props 78..83 (type 0..5): cell = block size; 81 (type 3) animated over 4 cells
    for k, (w, h, c) in enumerate([(24, 24, 0x707070), (24, 32, 0x506070), (16, 40, 0x806040),
                                   (24, 32, 0x404040), (32, 20, 0x8A8070), (24, 24, 0x406040)]):
        def prop(im, x, y, i, w=w, h=h, c=c, k=k):
            im.box(x, y + (8 if k == 3 else 0), w, h - (8 if k == 3 else 0), c, WHITE)
            im.fill(x + 3, y + h // 2, w - 6, 2, shade(c, 1.5))
            if k == 3:
                im.box(x + 6, y, 12, 8, [0xFFF080, 0xFFD040, 0xFFB020, 0xFFD040][i], WHITE)
        sh[78 + k] = tspr(w, h, cells(w, h, 4 if k == 3 else 1, prop))
    return sh

# ---------------------------------------------------------------- frame sets and tables
BOX = (12, 0, 24, 48, 24, 0, 48, 48)        # body box x,y,w,h; attack box x,y,w(=h),h  (pixels)
SHOT_BOX = (0, 0, 0, 0, 0, 0, 48, 48)       # projectiles: no body, 48-px attack box

def frameset(sheet_ids, frames, boxes=BOX):
    """frames: lists of pieces (x, y, cell, sheet index); the first piece is drawn on top."""
    b = bytes([48, 48, len(sheet_ids), len(frames)]) + bytes(i - 25 for i in sheet_ids)
    for f in frames:
        b += bytes([len(f)]) + b''.join(struct.pack('bbBB', y, x, c, s) for x, y, c, s in f)
    return b + bytes([48, 48]) + b''.join(struct.pack('8b', *boxes) for _ in frames)

def table(sets):
    heads, data = b'', b''
    for s in sets:
        heads += struct.pack('>HH', len(s), len(data))
        data += bytes(v & 255 for v in s)
    return struct.pack('>HH', len(sets), len(data)) + heads + data

POSE = [[2, 8, 9, 10, 11, 12, 18, 23, 29, 38, 43, 46], [3, 5, 6, 7, 8, 11, 14, 20, 25, 31, 41]]  # Creature.frameTable[k][0]
# Player frames: 0 stand, 1 step, 2 swing, 3 hurt, 4 down, 5 charge, 6 high swing, 7 cast.
# Pieces name the pose-table slots 0 (body), 9 (glow) and 10 (weapon), so level-ups change the look.
PLAYER_FRAMES = [[(0, 0, 0, 10), (0, 0, 0, 0)], [(0, -2, 0, 10), (0, -2, 0, 0)], [(0, 0, 1, 10), (0, 0, 0, 0)],
                 [(0, 0, 1, 0)], [(0, 0, 2, 0)], [(0, 0, 0, 10), (0, 0, 0, 0), (0, 0, 0, 9)],
                 [(0, -6, 1, 10), (0, 0, 0, 0)], [(0, 0, 0, 10), (0, 0, 0, 0), (0, 0, 1, 9)]]
# Player sets (tables 84, 85): 0 idle, 1 walk, 2/8/9 combo, 3 hurt, 4 death, 5 charge, 6 knocked down,
# 7 shot, 10..12 specials (12 needs >= 5 frames), 13 charged stance, 14/15 hero-2 combo.
PLAYER_SETS = [[0, 0, 0, 1, 1, 1], [1, 1, 0, 0], [6, 2, 2, 2], [3, 3, 3, 3], [3, 4, 4, 4, 4, 4, 4, 4],
               [5, 5, 5, 5, 5, 5], [4], [6, 2, 2, 2], [6, 2, 2, 2], [7, 7, 2, 2, 2, 2], [2] * 8,
               [7, 7, 7, 2, 2, 2], [7, 7, 7, 7, 6, 6, 6, 6, 6, 6, 6, 6], [5, 7], [6, 2, 2, 2], [2, 6, 2, 2]]
# Enemy frames: 0 stand, 1 step, 2 strike, 3 hurt, 4 down, 5 cast; sets 0 idle, 1 walk, 2 attack,
# 3 hurt, 4 death, 5 (unused), 6 recover, 7 ranged strike (>= 2 frames).
ENEMY_SETS = [[0, 0, 0, 0, 1, 1], [1, 1, 0, 0], [2, 2, 2, 2], [3, 3, 3, 3], [3, 4, 4, 4, 4, 4], [0], [4],
              [5, 5, 5, 5, 0, 0]]

def sprites():
    fs, tb = {}, {}
    for k in range(2):
        fs[122 + k] = frameset([25 + i for i in POSE[k]], PLAYER_FRAMES)
        tb[84 + k] = table(PLAYER_SETS)
    for t in range(24):
        g, c = divmod(t, 8)
        fs[124 + t] = frameset([40 + g, 44], [[(0, 0, c, 0)], [(0, -2, c, 0)], [(0, 0, 0, 1), (0, 0, c, 0)],
                                              [(0, 0, 8 + c, 0)], [(0, 0, 16 + c, 0)], [(0, 0, 1, 1), (0, 0, c, 0)]])
        tb[86 + t] = table(ENEMY_SETS)
    for k in range(2):
        fs[148 + k] = frameset([46], [[(0, 0, 3 * k + v, 0)] for v in range(3)])
        tb[110 + k] = table([[0], [1, 1, 2, 2]])
    for k in range(5):
        fs[150 + k] = frameset([49], [[(0, 0, 2 * k, 0)], [(0, 0, 2 * k + 1, 0)]], SHOT_BOX)
        tb[112 + k] = table([[0, 0, 1, 1]])
    for k in range(3):
        tb[117 + k] = table([[0, 1, 2, 3, 2, 1]])
    tb[120] = table([[0, 1, 2, 3, 2, 1]])
    tb[121] = table([[0, 0, 0, 1, 1, 1]])
    return fs, tb

# ---------------------------------------------------------------- levels
TILES = [42, 48]
BACKDROP_ROWS = [[0, 1, 2, 3, 4, 2, 1], [3, 0, 4, 1, 2], [0, 2, 4, 1, 3]]

def parse_levels():
    anims, styles, levels = [[], []], {}, []
    lines = [l.split('#')[0].rstrip() for l in open(os.path.join(HERE, 'levels.txt'), encoding='utf-8')]
    lines = [l for l in lines if l.strip()]
    i = 0
    while i < len(lines):
        w = lines[i].split()
        if w[0] == 'anim':
            st, g, ticks, *ts = map(int, w[1:])
            assert g == len(anims[st]) + 1 and ticks >= 1 and 1 <= len(ts) <= 127 and all(1 <= t <= TILES[st] for t in ts)
            anims[st].append((ticks, ts))
        elif w[0] == 'style':
            styles[w[1]] = [l.strip() for l in lines[i + 1:i + 11]]
            i += 10
        elif w[0] == 'level':
            kv = dict(a.split('=') for a in w[2:])
            levels.append(dict(num=int(w[1]), style=kv['style'], width=int(kv['width']), tiles=int(kv['tiles']),
                               backdrop=int(kv['backdrop']), music=int(kv['music']), rain=int(kv['rain']),
                               band=tuple(map(int, kv.get('band', '1650,2450').split(','))), events=[]))
        elif w[0] == 'at':
            levels[-1]['events'].append(lines[i].split(None, 3)[1:])
        else:
            raise ValueError(lines[i])
        i += 1
    return anims, styles, levels

def cell_value(ch, st, ngroups):
    if ch == '.':
        return 0
    if ch.isdigit():
        assert 1 <= int(ch) <= ngroups, ch
        return TILES[st] + int(ch)
    n = ord(ch) - 96 if ch.islower() else ord(ch) - 64 + 26
    assert 1 <= n <= TILES[st], ch
    return n

def valid_spawn(t):
    return t < 24 or 30 <= t < 54 or 60 <= t <= 65 or 70 <= t <= 75 or t in (80, 81)

def level_data(lv, styles, anims):
    W, st, bd = lv['width'], lv['tiles'], lv['backdrop']
    rows = styles[lv['style']]
    cellrow = lambda r: bytes(cell_value(r[x % len(r)], st, len(anims[st])) for x in range(W))
    grid = b''.join(cellrow(r) for r in rows)
    assert 10 <= W <= 255 and st in (0, 1) and -1 <= bd <= 2 and 0 <= lv['music'] <= 2 and lv['rain'] in (0, 1)
    assert bd >= 0 or 0 not in grid, 'a map without backdrop must have no empty cell'
    lo, hi = lv['band']
    assert 0 < lo < hi <= 2560
    mp = bytes([W, 10, st, bd & 255]) + struct.pack('>HHBB', lo, hi, lv['music'], lv['rain']) + grid
    scene, ev, last = set(), b'', 0
    def enemy(t):
        assert t < 24 or 30 <= t < 54, t
        scene.add(t % 30)
        if t % 30 == 15:
            scene.add(2)                        # type 15 comes back as type 2
    for c, op, args in ((int(e[0]), e[1], e[2] if len(e) > 2 else '') for e in lv['events']):
        assert last <= c <= W, (lv['num'], c)
        last = c
        ev += struct.pack('>H', 2 * c)
        if op == 'spawn':
            t, dx, y = map(int, args.split())
            assert valid_spawn(t) and c + dx <= W and 0 <= y <= 128, args
            if t < 60:
                enemy(t)
            elif t >= 70:
                scene.add(t)
            ev += bytes([99, t, dx, y])
        elif op == 'say':
            assert 0 <= int(args) <= 62
            ev += bytes([100, int(args)])
        elif op == 'wave':
            recs = [r.split() for r in args.split(';')]
            ev += bytes([101, len(recs)])
            for r in recs:
                if r[0] == 'say':
                    assert 0 <= int(r[1]) <= 62
                    ev += bytes([104, int(r[1])])
                elif r[0] == 'limit':
                    assert int(r[1]) >= 1 and int(r[2]) >= 1
                    ev += bytes([102, int(r[1]), int(r[2])])
                else:
                    t, side, y = int(r[0]), {'L': 0, 'R': 128}.get(r[1], r[1]), int(r[2])
                    enemy(t)
                    ev += bytes([103, t, int(side), 0, y])
        else:
            raise ValueError(op)
    sc = bytes(sorted(scene))
    script = struct.pack('>H', len(sc)) + sc + struct.pack('>HBH', len(lv['events']), 0, len(ev)) + ev
    return mp, script

def levels():
    anims, styles, lvs = parse_levels()
    assert [l['num'] for l in lvs] == list(range(1, 13))
    for L, lv in enumerate(lvs):
        R[156 + L], R[168 + L] = level_data(lv, styles, anims)
    for st in range(2):
        g = anims[st]
        R[180 + st] = bytes([TILES[st] + len(g), 1, 1, st] + list(range(1, TILES[st] + 1)) + [(-k) & 255 for k in range(1, len(g) + 1)])
        R[185 + st] = bytes([len(g)] + sum(([len(ts), 0, tk] for tk, ts in g), []) + sum((ts for tk, ts in g), []))
    for k in range(3):
        R[182 + k] = bytes([len(BACKDROP_ROWS[k])] + BACKDROP_ROWS[k])

# ---------------------------------------------------------------- strings
def mutf8(s):
    b = bytearray()
    for u in s.encode('utf-16-be').decode('utf-16-be', 'surrogatepass'):
        for c in ([ord(u)] if ord(u) < 0x10000 else [0xD800 + (ord(u) - 0x10000 >> 10), 0xDC00 + (ord(u) & 0x3FF)]):
            if 0 < c < 0x80:
                b.append(c)
            elif c < 0x800:
                b += bytes([0xC0 | c >> 6, 0x80 | c & 63])
            else:
                b += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 63, 0x80 | c & 63])
    return struct.pack('>H', len(b)) + bytes(b)

def read_strings(lang):
    d = {}
    for line in open(os.path.join(HERE, 'strings-%s.txt' % lang), encoding='utf-8'):
        line = line.rstrip('\n')
        if line and not line.startswith('#'):
            n, _, t = line.partition(' ')
            d[int(n)] = t.replace('\\n', '\n')
    return d

def strings():
    en = read_strings('en')
    assert sorted(en) == list(range(202)), 'strings-en.txt must hold 0..201'
    for L, lang in enumerate(['en', 'de', 'fr', 'it', 'es']):
        d = {**en, **read_strings(lang)}
        assert sorted(d) == list(range(202))
        for i in list(range(92, 200)):
            assert d[i].strip() and not d[i].endswith('\n'), (lang, i)
        R[191 + L] = bytes([202]) + b''.join(mutf8(d[i]) for i in range(202))

# ---------------------------------------------------------------- music
NOTE = {'C': 0, 'D': 2, 'E': 4, 'F': 5, 'G': 7, 'A': 9, 'B': 11}
SOUND_ID = {'e': 187, 'c38': 188, 'c39': 189, 'f': 190}

def music():
    tunes, cur = {}, None
    for line in open(os.path.join(HERE, 'music.txt'), encoding='utf-8'):
        w = [] if line.startswith('#') else line.split()
        if w and w[0] == 'tune':
            kv = dict(a.split('=') for a in w[2:])
            cur = tunes[w[1]] = [int(kv['bpm']), int(kv['program']), []]
        elif w:
            cur[2] += w
    for name, (bpm, prog, notes) in tunes.items():
        trk = b'\0' + b'\xff\x51\x03' + (60000000 // bpm).to_bytes(3, 'big') + b'\0' + bytes([0xC0, prog])
        wait = 0
        for n in notes:
            m = re.fullmatch(r'([A-GR])(#?)(\d?):(\d+)', n)
            ticks = int(m.group(4)) * 48                     # 96 ticks per quarter
            if m.group(1) == 'R':
                wait += ticks
                continue
            key = 12 * (int(m.group(3)) + 1) + NOTE[m.group(1)] + (m.group(2) == '#')
            trk += vlq(wait) + bytes([0x90, key, 96]) + vlq(ticks - 4) + bytes([0x80, key, 0])
            wait = 4
        trk += vlq(wait) + b'\xff\x2f\x00'
        R[SOUND_ID[name]] = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk

def vlq(n):
    b = [n & 127]
    while n > 127:
        n >>= 7
        b.insert(0, n & 127 | 128)
    return bytes(b)

# ---------------------------------------------------------------- output
def main():
    for i, im in images().items():
        R[i] = im.png()
    R.update(sheets())
    fs, tb = sprites()
    R.update(fs)
    R.update(tb)
    levels()
    strings()
    music()
    packs, whole = {}, {}
    for i, path in enumerate(RES):
        if path == '-':
            continue
        assert i in R, 'resource %d missing' % i
        if ':' in path:
            f, n = path.split(':')
            packs.setdefault(f, {})[int(n)] = R[i]
        else:
            whole[path] = R[i]
    os.makedirs(OUT, exist_ok=True)
    for f, ent in packs.items():
        n = len(ent)
        assert sorted(ent) == list(range(n))
        head, data = b'', b''
        for k in range(n):
            head += struct.pack('>HH', 4 * n + len(data), len(ent[k]))
            data += ent[k]
            assert 4 * n + len(data) - len(ent[k]) < 65536, 'pack %s too large' % f
        whole[f] = head + data
    for f, b in sorted(whole.items()):
        with open(os.path.join(OUT, f), 'wb') as fh:
            fh.write(b)
        print('%s %6d bytes' % (f, len(b)))

if __name__ == '__main__':
    main()
