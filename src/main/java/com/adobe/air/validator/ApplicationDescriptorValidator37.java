package com.adobe.air.validator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.SortedMap;

/**
 * Application descriptor namespace 3.7: devices forced to CPU rendering, and external SWFs (a file
 * in the package listing SWF paths, one a line).
 */
public class ApplicationDescriptorValidator37 extends ApplicationDescriptorValidator36
{
    private HashSet<String> m_externalSwfs;

    public String iosRenderModeCPUDevices()
    {
        return text("iPhone", "forceCPURenderModeForDevices");
    }

    private String externalSwfsFile()
    {
        // The iPhone element wins. The top-level externalSwfs is read only when
        // iPhone/externalSwfs is absent, and an empty iPhone element still counts as present.
        String value = text("iPhone", "externalSwfs");
        return value != null ? value : text("externalSwfs");
    }

    /** The SWF paths read by validateExternalSwfs; null when the descriptor names no list. */
    public HashSet<String> externalSwfs()
    {
        // The set is created lazily and only when a list file is named, so null means the
        // descriptor names none. Before validateExternalSwfs runs, or after it fails to read the
        // list, the set stays empty.
        if (m_externalSwfs == null && externalSwfsFile() != null)
            m_externalSwfs = new HashSet<String>();
        return m_externalSwfs;
    }

    /** Reads the list from the sources; the list and every SWF in it must be among them. */
    public void validateExternalSwfs(SortedMap<String, File> sources) throws DescriptorValidationException
    {
        String listPath = externalSwfsFile();
        if (listPath == null)
            return;
        // The path is looked up exactly as written in the descriptor, with no normalisation, so it
        // must match a sources key character for character.
        File list = sources.get(listPath);
        if (list == null) {
            error(309, listPath);
            return;
        }
        try {
            for (String line : Files.readAllLines(list.toPath())) {
                String path = line.trim();
                // Blank lines are skipped, and a repeated path is stored once because the set
                // collapses duplicates.
                if (path.isEmpty())
                    continue;
                // A path is added before it is checked, so a SWF missing from the sources still
                // appears in the set.
                externalSwfs().add(path);
                if (!sources.containsKey(path))
                    error(310, path);
            }
        } catch (DescriptorValidationException e) {
            // A validation error raised by error() passes straight through, ahead of the
            // IOException handler below.
            throw e;
        } catch (IOException e) {
            // An unreadable list, including text that is not valid UTF-8, is reported with the
            // same code as a missing one.
            error(309, listPath);
        }
    }
}
