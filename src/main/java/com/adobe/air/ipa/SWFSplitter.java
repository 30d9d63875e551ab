/*
 * Runs as a separate process. It reads the SWF and inflates the body when the signature starts
 * with C. It walks the tag list, writing each ABC payload to its own file and copying every other
 * tag to a buffer. It then rebuilds the header with the new length and compresses again when
 * needed. The options file is used only for its verbosity.
 */
package com.adobe.air.ipa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Child step of AOTCompiler.convertSwfToAbc. Args: options file, SWF, stripped SWF, ABC folder.
 * Writes each DoABC (72) / DoABC2 (82) tag's ABC as an .abc file in the folder, numbered on from
 * the ABCs already there, and the SWF without those tags (FWS or CWS, as the input was).
 */
public class SWFSplitter
{
	public static void main(String[] args) throws Exception
	{
		AOTCompilerOptions opts = (AOTCompilerOptions) AOTCompiler.readObject(new File(args[0]));
		byte[] swf = Files.readAllBytes(new File(args[1]).toPath());
		boolean compressed = swf.length > 0 && swf[0] == 'C';
		if (swf.length < 8 || (swf[0] != 'F' && !compressed) || swf[1] != 'W' || swf[2] != 'S')
			throw new IOException(args[1] + " is not an uncompressed or zlib-compressed SWF");
		byte[] body = Arrays.copyOfRange(swf, 8, swf.length);
		if (compressed)
			body = new InflaterInputStream(new ByteArrayInputStream(body)).readAllBytes();

		File abcDir = new File(args[3]);
		int index = abcDir.list((dir, name) -> name.endsWith(".abc")).length;
		ByteArrayOutputStream rest = new ByteArrayOutputStream();
		// frame size RECT (5 + 4 * nbits bits), frame rate, frame count
		int pos = body.length == 0 ? 0 : Math.min(body.length, (5 + 4 * ((body[0] & 0xff) >> 3) + 7) / 8 + 4);
		rest.write(body, 0, pos);
		while (pos + 2 <= body.length)
		{
			// Each tag header is a little-endian 16-bit value with the code in the top 10 bits and
			// the length in the low 6; a length of 63 means a 32-bit length follows.
			int code = u16(body, pos) >> 6, len = u16(body, pos) & 0x3f, data = pos + 2;
			if (len == 0x3f)
			{
				len = data + 4 <= body.length ? u16(body, data) | u16(body, data + 2) << 16 : -1;
				data += 4;
			}
			// A negative or overrunning length ends the walk, and the bytes left are copied as
			// they are after the loop.
			if (len < 0 || data + len > body.length)
				break;
			if (code == 72 || code == 82)
			{
				String name = "";
				int abc = data;
				if (code == 82)
				{
					// DoABC2 payloads skip 4 leading bytes and then a NUL-terminated name. Any
					// character outside letters, digits, _, . and - is replaced by _, and the name
					// is added to the file name.
					int end = abc += 4;
					while (body[end] != 0)
						end++;
					if (end > abc)
						name = "-" + new String(body, abc, end - abc, StandardCharsets.UTF_8).replaceAll("[^\\w.-]", "_");
					abc = end + 1;
				}
				// With 2 ABCs already in the folder, a DoABC2 tag named frame1 becomes
				// 0002-frame1.abc.
				File f = new File(abcDir, String.format("%04d", index++) + name + ".abc");
				Files.write(f.toPath(), Arrays.copyOfRange(body, abc, data + len));
				if (opts.verbosity > 0)
					System.out.println("# " + f.getName());
			}
			else
			{
				rest.write(body, pos, data + len - pos);
			}
			pos = data + len;
		}
		rest.write(body, pos, body.length - pos);

		byte[] tags = rest.toByteArray();
		// The header length counts the 8 header bytes plus the uncompressed tags, for CWS output
		// too.
		int length = tags.length + 8;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The signature and version bytes are kept from the input.
		out.write(swf, 0, 4);
		out.write(new byte[] { (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24) });
		if (compressed)
		{
			DeflaterOutputStream z = new DeflaterOutputStream(out);
			z.write(tags);
			z.finish();
		}
		else
		{
			out.write(tags);
		}
		Files.write(new File(args[2]).toPath(), out.toByteArray());
	}

	private static int u16(byte[] b, int pos)
	{
		return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8;
	}
}
