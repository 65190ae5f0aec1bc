#!/usr/bin/env python3
"""Makes the game's binary resources in src/main/resources/res from the plain text in res-src.

res-src/strings/N*.txt  ID<TAB>text lines (\\n is a line break)   -> StringsN.res
res-src/ani/*.txt       ani/part/frame/seq blocks                  -> NAME.ani (or NAME.font)
res-src/png/*.txt       NAME W H RRGGBB [RRGGBB ...]               -> NAME.png (one colour a band)
res-src/puzzles.txt     puzzle/part lines                          -> Puzzle_NNN.sen
plus num.png (digits 0-9 and a star) and the silent music_NN.mid files.
Run: python3 tools/genres.py
"""
import glob, os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
SRC = os.path.join(ROOT, 'res-src')
OUT = os.path.join(ROOT, 'src', 'main', 'resources', 'res')


def lines(path):
    for raw in open(path, encoding='utf-8'):
        line = raw.split('#', 1)[0].strip() if not raw.lstrip().startswith('#') else ''
        if line:
            yield line


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def strings():
    tables = {}
    for path in sorted(glob.glob(os.path.join(SRC, 'strings', '*.txt'))):
        table = tables.setdefault(os.path.basename(path)[:-4].split('-')[0], {})
        for raw in open(path, encoding='utf-8'):
            raw = raw.rstrip('\n')
            if '\t' in raw and raw.split('\t', 1)[0].isdigit():
                key, text = raw.split('\t', 1)
                table[int(key)] = text.replace('\\n', '\n')
    for key, table in tables.items():
        out = b''
        for i in range(max(table) + 1):
            data = table.get(i, '').encode('utf-16-le')
            out += struct.pack('>H', len(data)) + data
        write('Strings%s.res' % key, out)


def ani():
    # Header: data[1] parts table, data[3] frame offset table, data[4] sequence count, data[5] sequence offset table
    def emit(name, parts, frames, seqs):
        data = [0] * 6
        data[1] = len(data)
        for p in parts:
            data += p
        data[3] = len(data)
        data += [0] * len(frames)
        data[4] = len(seqs)
        data[5] = len(data)
        data += [0] * len(seqs)
        for i, (lx, ly, items) in enumerate(frames):
            data[data[3] + i] = len(data)
            data += [0, 0, lx, ly, len(items), 0, 0, 0, 0]
            for item in items:
                data += item
        for i, (w, h, delay, repeat, items) in enumerate(seqs):
            data[data[5] + i] = len(data)
            data += [0, 0, w, h, len(items), delay << 8 | repeat]
            for item in items:
                data += item
        write(name if '.' in name else name + '.ani', struct.pack('>h', len(data)) + b''.join(struct.pack('>h', v) for v in data))

    def triples(text):
        return [[int(v) for v in t.split()] for t in text.split(';') if t.strip()]

    for path in sorted(glob.glob(os.path.join(SRC, 'ani', '*.txt'))):
        name = None
        for line in lines(path):
            word, rest = (line.split(None, 1) + [''])[:2]
            if word == 'ani':
                if name:
                    emit(name, parts, frames, seqs)
                name, parts, frames, seqs = rest.strip(), [], [], []
            elif word == 'part':
                parts.append([int(v) for v in rest.split()])
            elif word == 'frame':
                head, items = rest.split(':', 1)
                lx, ly = [int(v) for v in head.split()]
                frames.append((lx, ly, triples(items)))
            elif word == 'seq':
                head, items = rest.split(':', 1)
                w, h, delay, repeat = [int(v) for v in head.split()]
                seqs.append((w, h, delay, repeat, triples(items)))
        if name:
            emit(name, parts, frames, seqs)


def png(name, width, height, pixels):
    # pixels(x, y) -> (r, g, b, a)
    raw = b''.join(b'\0' + b''.join(bytes(pixels(x, y)) for x in range(width)) for y in range(height))
    chunk = lambda kind, data: struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    write(name + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def pngs():
    for path in sorted(glob.glob(os.path.join(SRC, 'png', '*.txt'))):
        for line in lines(path):
            name, w, h = line.split()[:3]
            rgba = [(int(c[0:2], 16), int(c[2:4], 16), int(c[4:6], 16), 255) for c in line.split()[3:]]
            png(name, int(w), int(h), lambda x, y: rgba[y * len(rgba) // int(h)])


# 5x7 glyphs for num.png: digits 0-9, then a star in cell 10
GLYPHS = ['01110 10001 10011 10101 11001 10001 01110', '00100 01100 00100 00100 00100 00100 01110',
          '01110 10001 00001 00010 00100 01000 11111', '11110 00001 00001 01110 00001 00001 11110',
          '00010 00110 01010 10010 11111 00010 00010', '11111 10000 11110 00001 00001 10001 01110',
          '00110 01000 10000 11110 10001 10001 01110', '11111 00001 00010 00100 01000 01000 01000',
          '01110 10001 10001 01110 10001 10001 01110', '01110 10001 10001 01111 00001 00010 01100',
          '00100 10101 01110 11111 01110 10101 00100']


def num():
    rows = [g.split() for g in GLYPHS]
    def pixel(x, y):
        cell, cx, cy = x // 7, x % 7 - 1, y - 1
        if 0 <= cx < 5 and 0 <= cy < 7 and rows[cell][cy][cx] == '1':
            return (255, 255, 255, 255)
        return (0, 0, 0, 0)
    png('num', 7 * len(GLYPHS), 9, pixel)


def music():
    track = b'\x00\xff\x2f\x00'
    data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    for n in ['01', '02', '03', '04', '06', '07', '08', '10', '12', '13', '18']:
        write('music_%s.mid' % n, data)


def puzzles():
    path = os.path.join(SRC, 'puzzles.txt')
    if not os.path.exists(path):
        return
    current = None
    def flush():
        if current:
            number, w, h, items = current
            write('Puzzle_%03d.sen' % number, struct.pack('>hhh', w, h, len(items)) + b''.join(items))
    for line in lines(path):
        v = line.split()
        if v[0] == 'puzzle':
            flush()
            current = (int(v[1]), int(v[2]), int(v[3]), [])
        else:
            kind, x, y, shape, flags, link = [int(t, 0) for t in v[:6]]
            payload = bytes.fromhex(v[6]) if len(v) > 6 else b''
            current[3].append(struct.pack('>BhhbBhh', kind, x, y, shape, flags, link, len(payload)) + payload)
    flush()


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    strings()
    ani()
    pngs()
    num()
    music()
    puzzles()
