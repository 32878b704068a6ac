'use strict';
// Stored pictures (Parse files) read back and resized as the timthumb proxy does: w and h both
// given crop the picture to fill exactly w x h, one of them keeps the proportions, blur=true
// blurs it (the profile's background). JPEG and PNG are decoded and encoded again in their own
// format; any other stored file is served as it is.

const Parse = require('parse/node');
const jpeg = require('jpeg-js');
const { PNG } = require('pngjs');

const MAX_SIDE = 2000;
const JPEG_QUALITY = 85;

function formatOf(bytes) {
  if (bytes.length > 3 && bytes[0] === 0xff && bytes[1] === 0xd8) return 'jpeg';
  if (bytes.length > 8 && bytes.readUInt32BE(0) === 0x89504e47) return 'png';
  return null;
}

// The bytes of a Parse file (from its URL: any host, the path names the file), or null.
async function fileBytes(url) {
  const match = /\/files\/[^/]+\/[^/?#]+$/.exec(new URL(url, Parse.serverURL).pathname);
  if (!match) return null;
  const answer = await fetch(new URL(Parse.serverURL).origin + new URL(Parse.serverURL).pathname + match[0]);
  if (!answer.ok) return null;
  return Buffer.from(await answer.arrayBuffer());
}

function sizeParam(value) {
  const n = parseInt(value, 10);
  return Number.isNaN(n) || n <= 0 ? null : Math.min(n, MAX_SIDE);
}

// Target size and the source rectangle it is taken from.
function plan(width, height, w, h) {
  if (w && h) {
    const scale = Math.max(w / width, h / height);
    const sw = w / scale;
    const sh = h / scale;
    return { w, h, x: (width - sw) / 2, y: (height - sh) / 2, sw, sh };
  }
  if (w) return { w, h: Math.max(1, Math.round((height * w) / width)), x: 0, y: 0, sw: width, sh: height };
  if (h) return { w: Math.max(1, Math.round((width * h) / height)), h, x: 0, y: 0, sw: width, sh: height };
  return { w: width, h: height, x: 0, y: 0, sw: width, sh: height };
}

// Each target pixel is the average of the source pixels it covers (RGBA).
function resample(src, width, p) {
  const out = Buffer.alloc(p.w * p.h * 4);
  for (let ty = 0; ty < p.h; ty++) {
    const y0 = Math.floor(p.y + (ty * p.sh) / p.h);
    const y1 = Math.max(y0 + 1, Math.floor(p.y + ((ty + 1) * p.sh) / p.h));
    for (let tx = 0; tx < p.w; tx++) {
      const x0 = Math.floor(p.x + (tx * p.sw) / p.w);
      const x1 = Math.max(x0 + 1, Math.floor(p.x + ((tx + 1) * p.sw) / p.w));
      const sum = [0, 0, 0, 0];
      for (let y = y0; y < y1; y++) {
        for (let x = x0; x < x1; x++) {
          const i = (y * width + x) * 4;
          for (let c = 0; c < 4; c++) sum[c] += src[i + c];
        }
      }
      const n = (y1 - y0) * (x1 - x0);
      for (let c = 0; c < 4; c++) out[(ty * p.w + tx) * 4 + c] = Math.round(sum[c] / n);
    }
  }
  return out;
}

// One box-blur pass along rows (dx = 4, dy = width * 4) or columns, with running sums.
function boxPass(src, lines, length, step, lineStep, radius) {
  const out = Buffer.alloc(src.length);
  for (let line = 0; line < lines; line++) {
    const base = line * lineStep;
    for (let c = 0; c < 4; c++) {
      let sum = 0;
      let count = 0;
      for (let i = 0; i < Math.min(radius, length); i++) { sum += src[base + i * step + c]; count++; }
      for (let i = 0; i < length; i++) {
        if (i + radius < length) { sum += src[base + (i + radius) * step + c]; count++; }
        if (i - radius - 1 >= 0) { sum -= src[base + (i - radius - 1) * step + c]; count--; }
        out[base + i * step + c] = Math.round(sum / count);
      }
    }
  }
  return out;
}

function blur(data, width, height) {
  const radius = Math.max(2, Math.round(Math.min(width, height) / 20));
  let out = data;
  for (let pass = 0; pass < 2; pass++) {
    out = boxPass(out, height, width, 4, width * 4, radius);
    out = boxPass(out, width, height, width * 4, 4, radius);
  }
  return out;
}

// {type, body} of the picture resized as the query asks (w, h, blur).
function transform(bytes, query) {
  const format = formatOf(bytes);
  if (!format) return { type: 'application/octet-stream', body: bytes };
  const image = format === 'jpeg' ? jpeg.decode(bytes, { useTArray: false, formatAsRGBA: true }) : PNG.sync.read(bytes);
  const p = plan(image.width, image.height, sizeParam(query.w), sizeParam(query.h));
  let data = p.w === image.width && p.h === image.height ? image.data : resample(image.data, image.width, p);
  if (String(query.blur) === 'true') data = blur(data, p.w, p.h);
  if (format === 'jpeg') return { type: 'image/jpeg', body: jpeg.encode({ data, width: p.w, height: p.h }, JPEG_QUALITY).data };
  const png = new PNG({ width: p.w, height: p.h });
  data.copy(png.data);
  return { type: 'image/png', body: PNG.sync.write(png) };
}

module.exports = { fileBytes, transform, formatOf };
