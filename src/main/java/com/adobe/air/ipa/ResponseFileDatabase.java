package com.adobe.air.ipa;

import com.adobe.air.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Extra linker arguments kept in the SDK for particular app ids.
 */
public class ResponseFileDatabase
{
    /** The whitespace-separated arguments of {@code <lib>/aot/rsp/<id>.rsp}; null when there is none. */
    public static String[] getArgumentsForAppId(String id)
    {
        try {
            // The id goes into the path exactly as given.
            File rsp = new File(Utils.getSDKLibDir(), "aot/rsp/" + id + ".rsp");
            if (!rsp.isFile())
                return null;
            String text = new String(Files.readAllBytes(rsp.toPath()), StandardCharsets.UTF_8).trim();
            // A blank file gives an empty array; null means no file or a read failure.
            return text.isEmpty() ? new String[0] : text.split("\\s+");
        } catch (IOException e) {
            return null;
        }
    }
}
