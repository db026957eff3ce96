#!/usr/bin/env python3
"""Builds the data packs /0 to /9 from the plain-text sources beside it.

Usage: packs.py SOURCE_DIR OUTPUT_DIR. Every *.txt in SOURCE_DIR is read; a line is a keyword and
its values ('#' starts a comment). The binary layouts are the ones the program reads: the pack
container and string table in GloftNYLF.java, sprite sheets in Label.java, the tables in
GameState.java and Actor.java. Images are blank placeholders (plain PNGs), as the art is missing.
"""
import glob
import lzma
import os
import struct
import sys
import zlib

packs = {}          # pack number -> {entry: (bytes, compress)}
strings = {}
stats = []
fields = []
characters = {}
menus = {}          # action table entry -> list of sub-entry bytes
acts = {}
types = []
items = []
flags = b''
locations = {}      # location -> rows of text
records = []        # 45 shorts each
sheets = []
colours = {}        # /6 section -> list of frame lists


def put(pack, entry, data, compress=None):
    packs.setdefault(pack, {})[entry] = (bytes(data), len(data) > 200 if compress is None else compress)


def png(width, height, rgb):
    row = b'\0' + bytes.fromhex(rgb) * width
    chunk = lambda kind, body: struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def effects(tokens):
    out = bytes([len(tokens)])
    for t in tokens:
        stat, change = t.split(':')
        out += struct.pack('<Bh', int(stat), int(change))
    return out


def u16(*values):
    return b''.join(struct.pack('<H', v & 0xFFFF) for v in values)


class Sheet:
    def __init__(self, pack, entry):
        self.pack, self.entry = pack, entry
        self.modules, self.frames, self.anims, self.palettes = [], [], {}, []

    def data(self):
        out = u16(len(self.modules)) + b''.join(bytes(m) for m in self.modules)
        out += u16(len(self.frames)) + bytes(len(f) for f in self.frames)
        for f in self.frames:
            for m, x, y, fl in f:
                out += struct.pack('<BbbB', m & 0xFF, x, y, fl | (m >> 8) << 6)
        count = max(self.anims) + 1 if self.anims else 0
        out += u16(count) + bytes(len(self.anims.get(a, [(0, 0, 0, 0, 0)])) for a in range(count))
        for a in range(count):
            for rec in self.anims.get(a, [(0, 0, 0, 0, 0)]):
                out += struct.pack('<BBbbB', *rec)
        out += bytes([len(self.palettes)])
        for p in self.palettes:
            out += b''.join(bytes.fromhex(c) for c in p)
        return out


def numbers(tokens):
    return [int(t, 0) for t in tokens]


def read(path):
    global flags
    sheet = None
    for line in open(path, encoding='utf-8'):
        line = line.split('#', 1)[0].rstrip() if not line.startswith('string') else line.rstrip('\n')
        words = line.split()
        if not words:
            continue
        key, args = words[0], words[1:]
        if key == 'string':
            strings[int(args[0])] = line.split(None, 2)[2].replace('\\n', '\n') if len(args) > 1 else ''
        elif key == 'image':
            pack, entry, w, h = numbers(args[:4])
            put(pack, entry, png(w, h, args[4]), False)
        elif key == 'raw':
            put(int(args[0]), int(args[1]), bytes(v & 0xFF for v in numbers(args[2:])))
        elif key == 'stat':
            index, low, high, start = numbers(args[:4])
            ranges = [numbers(r.split(':')) for r in args[4:]]
            stats.append(struct.pack('<HBbbBB', 0, 0, low, high, start, len(ranges))
                         + b''.join(struct.pack('<Hbb', *r) for r in ranges))
        elif key == 'fields':
            fields.extend(numbers(args))
        elif key == 'character':
            ident, role, frameset, name = numbers(args[:4])
            body = bytes([role, frameset, name & 0xFF, 0])
            for v in args[4:]:
                body += b'\1' if v == '-' else bytes([0, int(v) & 0xFF])
            characters[ident] = body + b'\0\0\0' * 3
        elif key == 'action':
            entry, name, nxt, answer, anim, dx, dy, effect, reaction = numbers(args[:9])
            menus.setdefault(entry, []).append(
                struct.pack('<HBHBbbbB', name, nxt, answer, anim, dx, dy, effect, reaction) + effects(args[9:]))
        elif key == 'act':
            action, anim, once, nxt, overlay = numbers(args)
            acts[action] = bytes(v & 0xFF for v in (anim, once, nxt, 0, overlay))
        elif key == 'type':
            ident, minutes, cycles, wait, flag = numbers(args[:5])
            types.append(bytes([ident, minutes & 0xFF, cycles, wait & 0xFF, flag]) + effects(args[5:]))
        elif key == 'item':
            name, kind, anim, sound, place = numbers(args)
            items.append(u16(name) + bytes([0, 0, 0, kind, anim, sound, 0, place & 0xFF]))
        elif key == 'flags':
            flags = bytes(v & 0xFF for v in numbers(args))
        elif key == 'location':
            locations[int(args[0])] = []
        elif key == 'row':
            locations[max(locations)].append(args[0])
        elif key in ('point', 'npc', 'place', 'zone'):
            v = numbers(args)
            rec = [0] * 45
            if key == 'point':
                rec[0], rec[3], rec[4], rec[1], rec[2] = 39, v[0], v[1], v[2], v[3]
            elif key == 'npc':
                rec[0], rec[4], rec[3], rec[1], rec[2], rec[5], rec[6], rec[7], rec[8] = [1] + v
            elif key == 'place':
                rec[0], rec[3], rec[4], rec[1], rec[2] = 2, v[0], v[1], v[2], v[3]
                rec[5:13] = v[4:12]
            else:
                rec[0], rec[3], rec[4], rec[1], rec[2], rec[5], rec[6] = [3] + v
            records.append(rec)
        elif key == 'sheet':
            sheet = Sheet(int(args[0]), int(args[1]))
            sheets.append(sheet)
        elif key == 'module':
            sheet.modules.append(numbers(args))
        elif key == 'frame':
            parts = []
            for t in args:
                times, _, part = t.rpartition('*')
                v = numbers(part.split(':')) + [0]
                parts += [tuple(v[:4])] * (int(times) if times else 1)
            sheet.frames.append(parts)
        elif key == 'anim':
            recs = []
            for t in args[1:]:
                v = numbers(t.split(':')) + [0, 0, 0]
                recs.append(tuple(v[:5]))
            sheet.anims[int(args[0])] = recs
        elif key == 'palette':
            sheet.palettes.append(args)
        elif key == 'colours':
            colours.setdefault(int(args[0]), []).append(args[1:])
        else:
            raise ValueError('%s: unknown keyword %s' % (path, key))


def container(entries):
    count = max(entries) + 1
    bodies = []
    for i in range(count):
        data, compress = entries.get(i, (b'', False))
        if compress:
            packed = bytearray(lzma.compress(data, format=lzma.FORMAT_ALONE, filters=[{'id': lzma.FILTER_LZMA1}]))
            packed[5:13] = struct.pack('<Q', len(data))
            bodies.append(b'\1' + bytes(packed))
        else:
            bodies.append(b'\0' + data)
    offsets, at = [], 2 + 4 * (count + 1)
    for b in bodies:
        offsets.append(at)
        at += len(b)
    offsets.append(at)
    return u16(count) + b''.join(struct.pack('<I', o) for o in offsets) + b''.join(bodies)


def build():
    top = max(strings) + 1
    table = u16(top)
    for i in range(top):
        text = strings.get(i, '').encode('utf-8')
        table += u16(len(text)) + text
    put(2, 0, table)
    put(3, 0, bytes([len(stats)]) + b''.join(stats))
    count = max(characters) + 1
    head = 1 + 2 * count + 1 + len(fields)
    block, offsets = b'', []
    for i in range(count):
        offsets.append(head + len(block))
        block += characters.get(i, bytes([255, 0, 255, 0]) + b'\1' * (len(fields) - 1) + b'\0\0\0' * 3)
    put(3, 4, bytes([count]) + u16(*offsets) + bytes([len(fields)] + fields) + block)
    count = max(menus) + 1
    head = 1 + 2 * count
    block, offsets = b'', []
    for i in range(count):
        offsets.append(head + len(block))
        block += bytes([len(menus.get(i, []))]) + b''.join(menus.get(i, []))
    put(3, 5, bytes([count]) + u16(*offsets) + block)
    count = max(acts) + 1
    put(3, 12, bytes([count]) + b''.join(acts.get(a, bytes([0, 0, 255, 0, 255])) for a in range(count)))
    put(3, 13, bytes([len(types)]) + b''.join(types))
    put(3, 14, bytes([len(items)]) + b''.join(items))
    put(7, 1, u16(len(records)) + b''.join(u16(*r) for r in records))
    fill = b''
    for loc in sorted(locations):
        rows = locations[loc]
        fill += bytes([255, len(rows[0]), len(rows)])
        for y, row in enumerate(rows):
            for x, c in enumerate(row):
                tile = {'.': 0, ',': 1, 'X': 128}[c]
                if tile:
                    fill += bytes([x, y, tile])
    put(7, 3, u16(len(fill) // 3) + fill)
    put(7, 5, flags)
    for section, lists in colours.items():
        data = u16(len(lists))
        for colours8 in lists:
            for c in colours8:
                r, g, b = bytes.fromhex(c)
                data += u16((r >> 3) << 11 | (g >> 2) << 5 | b >> 3)
        put(6, section, data)
    for s in sheets:
        put(s.pack, s.entry, s.data())


def main(source, output):
    for path in sorted(glob.glob(os.path.join(source, '*.txt'))):
        read(path)
    build()
    os.makedirs(output, exist_ok=True)
    for number, entries in packs.items():
        with open(os.path.join(output, str(number)), 'wb') as f:
            f.write(container(entries))


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
