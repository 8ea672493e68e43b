# Stand-in for a real model: writes a tiny random-weight GGUF that llama.cpp loads and runs (its replies are gibberish).
"""Writes a tiny llama-architecture GGUF model for tests and tries of Hogan.

No registry serves a model, so this makes one: 2 layers, 64-wide, random F32 weights, a byte-level
(GPT-2 style) vocabulary of the 256 byte symbols plus three ChatML control tokens, and a ChatML chat
template, which llama_chat_apply_template recognises. Same seed, same bytes, so its SHA-256 is stable.

Usage: python3 stubs/gguf/make_tiny_gguf.py OUT.gguf
"""
import random
import struct
import sys
from array import array

EMBD, LAYERS, HEADS, FFN, CTX = 64, 2, 4, 128, 32768
ALIGN = 32
SPECIALS = ["<|endoftext|>", "<|im_start|>", "<|im_end|>"]
TEMPLATE = ("{% for message in messages %}{{'<|im_start|>' + message['role'] + '\\n' + message['content']"
            " + '<|im_end|>' + '\\n'}}{% endfor %}{% if add_generation_prompt %}{{ '<|im_start|>assistant\\n' }}{% endif %}")

# GGUF value types
U32, I32, F32, BOOL, STR, ARR = 4, 5, 6, 7, 8, 9


def byte_symbols():
    """The GPT-2 byte-to-unicode table: printable bytes stand for themselves, the rest map past U+0100."""
    keep = list(range(ord("!"), ord("~") + 1)) + list(range(0xA1, 0xAD)) + list(range(0xAE, 0x100))
    chars, extra = {}, 0
    for b in range(256):
        if b in keep:
            chars[b] = chr(b)
        else:
            chars[b] = chr(256 + extra)
            extra += 1
    return [chars[b] for b in range(256)]


def gstr(s):
    data = s.encode("utf-8")
    return struct.pack("<Q", len(data)) + data


def value(kind, v):
    if kind == STR:
        return gstr(v)
    if kind == BOOL:
        return struct.pack("<?", v)
    return struct.pack({U32: "<I", I32: "<i", F32: "<f"}[kind], v)


def kv(key, kind, v):
    return gstr(key) + struct.pack("<I", kind) + value(kind, v)


def kv_array(key, kind, items):
    return gstr(key) + struct.pack("<IIQ", ARR, kind, len(items)) + b"".join(value(kind, i) for i in items)


def main(out):
    tokens = byte_symbols() + SPECIALS
    types = [1] * 256 + [3] * len(SPECIALS)  # 1 normal, 3 control
    meta = [
        kv("general.architecture", STR, "llama"),
        kv("general.name", STR, "tiny random stand-in"),
        kv("llama.context_length", U32, CTX),
        kv("llama.embedding_length", U32, EMBD),
        kv("llama.block_count", U32, LAYERS),
        kv("llama.feed_forward_length", U32, FFN),
        kv("llama.attention.head_count", U32, HEADS),
        kv("llama.attention.head_count_kv", U32, HEADS),
        kv("llama.attention.layer_norm_rms_epsilon", F32, 1e-5),
        kv("llama.vocab_size", U32, len(tokens)),
        kv("tokenizer.ggml.model", STR, "gpt2"),
        kv("tokenizer.ggml.pre", STR, "default"),
        kv_array("tokenizer.ggml.tokens", STR, tokens),
        kv_array("tokenizer.ggml.token_type", I32, types),
        kv_array("tokenizer.ggml.merges", STR, []),
        kv("tokenizer.ggml.bos_token_id", U32, 256),
        kv("tokenizer.ggml.eos_token_id", U32, 256 + SPECIALS.index("<|im_end|>")),
        kv("tokenizer.ggml.add_bos_token", BOOL, False),
        kv("tokenizer.chat_template", STR, TEMPLATE),
    ]

    # (name, dims in GGUF order: the fastest-varying dimension first)
    shapes = [("token_embd.weight", [EMBD, len(tokens)]), ("output_norm.weight", [EMBD]),
              ("output.weight", [EMBD, len(tokens)])]
    for i in range(LAYERS):
        p = "blk.%d." % i
        shapes += [(p + "attn_norm.weight", [EMBD]), (p + "attn_q.weight", [EMBD, EMBD]),
                   (p + "attn_k.weight", [EMBD, EMBD]), (p + "attn_v.weight", [EMBD, EMBD]),
                   (p + "attn_output.weight", [EMBD, EMBD]), (p + "ffn_norm.weight", [EMBD]),
                   (p + "ffn_gate.weight", [EMBD, FFN]), (p + "ffn_up.weight", [EMBD, FFN]),
                   (p + "ffn_down.weight", [FFN, EMBD])]

    rng = random.Random(1)
    infos, blobs, offset = [], [], 0
    for name, dims in shapes:
        count = 1
        for d in dims:
            count *= d
        # Norm weights are ones, as a trained model's roughly are; the rest are small and random.
        data = array("f", [1.0] * count if len(dims) == 1 else [rng.gauss(0.0, 0.5) for _ in range(count)])
        if sys.byteorder != "little":
            data.byteswap()
        raw = data.tobytes()
        raw += b"\0" * (-len(raw) % ALIGN)
        infos.append(gstr(name) + struct.pack("<I", len(dims)) + b"".join(struct.pack("<Q", d) for d in dims)
                     + struct.pack("<IQ", 0, offset))  # type 0 = F32, offset within the data section
        blobs.append(raw)
        offset += len(raw)

    head = b"GGUF" + struct.pack("<IQQ", 3, len(shapes), len(meta)) + b"".join(meta) + b"".join(infos)
    head += b"\0" * (-len(head) % ALIGN)
    with open(out, "wb") as f:
        f.write(head)
        for raw in blobs:
            f.write(raw)


if __name__ == "__main__":
    if len(sys.argv) != 2:
        sys.exit("usage: make_tiny_gguf.py OUT.gguf")
    main(sys.argv[1])
