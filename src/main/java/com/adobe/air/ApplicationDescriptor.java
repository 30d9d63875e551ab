package com.adobe.air;

import com.adobe.air.validator.ApplicationDescriptorValidator;
import com.adobe.air.validator.ApplicationDescriptorValidator10;
import com.adobe.air.validator.ApplicationDescriptorValidator20;
import com.adobe.air.validator.ApplicationDescriptorValidator25;
import com.adobe.air.validator.ApplicationDescriptorValidator26;
import com.adobe.air.validator.ApplicationDescriptorValidator30;
import com.adobe.air.validator.ApplicationDescriptorValidator31;
import com.adobe.air.validator.ApplicationDescriptorValidator32;
import com.adobe.air.validator.ApplicationDescriptorValidator35;
import com.adobe.air.validator.ApplicationDescriptorValidator36;
import com.adobe.air.validator.ApplicationDescriptorValidator37;
import com.adobe.air.validator.DescriptorValidationException;

import java.awt.Dimension;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NodeList;

/**
 * A representation of AIR application descriptor file
 * @see Descriptor#Descriptor(File)
 */
public class ApplicationDescriptor extends Descriptor {

    public ApplicationDescriptor(File descriptorFile) throws DescriptorValidationException {
        super(descriptorFile, true);
    }

    public ApplicationDescriptor(InputStream in) throws DescriptorValidationException {
        super(in, true);
    }

    public ApplicationDescriptor(File descriptorFile, boolean isFinalPass) throws DescriptorValidationException {
        super(descriptorFile, isFinalPass);
    }

    public ApplicationDescriptor(InputStream in, boolean isFinalPass) throws DescriptorValidationException {
        super(in, isFinalPass);
    }

    /**
     *  Initiate various descriptor and input file validations
     *
     * @param params The validation-parameters object used to validate the descriptor.
     * @param sources App input files
     * @throws DescriptorValidationException On fatal error
     * @see DescriptorValidationException
     */
    public void validate(ValidationParams params, SortedMap<String, File> sources) throws DescriptorValidationException {

        // Descriptor-level checks run first, so validateFiles below sees any errors they
        // dispatched and stops at its first failIfError.
        validate(params);

        boolean allowHTML = params.allowHTML;
        if (allowHTML) {
            if(_validator instanceof ApplicationDescriptorValidator20) {
                Set<String> profiles = ((ApplicationDescriptorValidator20)_validator).supportedProfiles();
                // HTML root content is refused only when "tv" is the one and only supported
                // profile. An app that also lists another profile keeps whatever allowHTML the
                // caller passed.
                allowHTML = !(profiles.size() == 1 && hasProfile(PROFILE_TV));
            }
        }
        validateFiles(sources, allowHTML, params.allowCrushedPNG);
    }

    /**
     *  Initiate various descriptor validations.
     *  This is the equivalent of 'validate()' for situations where there
     *  are no "sources" available to be validated
     *
     * @param params The validation-parameters object that specifies validations to be performed
     * @throws DescriptorValidationException On fatal error
     * @see DescriptorValidationException
     */
    public void validate(ValidationParams params) throws DescriptorValidationException {


        List<String> nameSpacesAsList = Arrays.asList(NAMESPACES);

        // NAMESPACES is ordered oldest to newest, so comparing indexes compares versions. A
        // descriptor namespace not in the list gives -1 and is below every known minimum, so it
        // raises error 307. A minimumNamespace not in the list also gives -1, and then nothing is
        // below it, so the check never fires.
        if ((nameSpacesAsList.indexOf(_document.getDocumentElement().getNamespaceURI()) < nameSpacesAsList.indexOf(params.minimumNamespace))) {
            dispatchError(307, -1, -1, new String[]{getVersionFromNamespace(params.minimumNamespace)});
        }

        // Check if the app supports any of the required-profiles
        if (params.requiredProfiles.length > 0) {
            boolean foundProfile = false;
            for (String profile : params.requiredProfiles) {
                if (hasProfile(profile)) {
                    foundProfile = true;
                    break;
                }
            }
            if (!foundProfile) {
                dispatchError(306, -1, -1, new String[]{Utils.stringJoin(params.requiredProfiles, ", ")});
            }
        }

        // Extensions can only be declared from the 2.5 validator on; earlier validators return
        // null here and skip this block.
        if (getRequiredExtensions() != null && getRequiredExtensions().size() > 0) {
            // A null minimum means the caller allows no extensions at all, whatever the descriptor
            // namespace.
            if (params.minimumNamespaceForExtensions == null) {
                dispatchError(112);
            } else if (namespaceCompare(params.minimumNamespaceForExtensions) < 0) {
                dispatchError(117, -1, -1, new String[] { getVersionFromNamespace(params.minimumNamespaceForExtensions) });
            }
        }

        // The cast is unchecked, so this relies on the validator being an
        // ApplicationDescriptorValidator10.
        if (!params.allowAllowBrowserInvocation && ((ApplicationDescriptorValidator10)_validator).allowBrowserInvocation()) {
            dispatchError(116);
        }

        if (_validator instanceof ApplicationDescriptorValidator32) {

            // If depthAndStencil is set, renderMode must be direct.
            String renderMode = ((ApplicationDescriptorValidator32)_validator).renderMode();
            // A non-null depthAndStencil means the element was given, whether true or false.
            // Either value requires direct render mode.
            if(depthAndStencil() != null && !renderMode.equals("direct")) {
                dispatchError(118, -1, -1, new String[] { renderMode });
            }
        }
    }

    public int getApplicationRootSWFVersion(SortedMap<String, File> sources) throws InvalidInputException {
        File rootContent = getValidator().getRootContentFile(sources);
        return Utils.getSWFVersion(rootContent);
    }

    /**
     * Stages run in order, and each is followed by failIfError. A bad root content file therefore
     * stops image and external SWF checks from running on top of it.
     */
    private void validateFiles(SortedMap<String, File> sources, boolean allowHTML, boolean allowCrushedPNG) throws DescriptorValidationException {
        // validate(params) must have produced a validator before file checks can run.
        if (_validator == null) { throw new IllegalStateException("Tried to validate a descriptor's files before its xml"); }
        failIfError();
        // The validators work on a separate sorted map, so nothing they do to the map reaches the
        // caller's map.
        TreeMap<String, File> validatorSources = new TreeMap<String, File>();
        validatorSources.putAll(sources);
        getValidator().validateRootContentFile(validatorSources, allowHTML);
        failIfError();
        getValidator().validateImageFiles(validatorSources, allowCrushedPNG);
        failIfError();
        // External SWF checking exists only from the 3.7 validator on.
        if(getValidator() instanceof ApplicationDescriptorValidator37) {
            ((ApplicationDescriptorValidator37)getValidator()).validateExternalSwfs(validatorSources);
            failIfError();
        }
    }

    /**
     * Validators older than 2.0 have no profile list; such an app counts as supporting the desktop
     * profile alone.
     */
    private boolean hasProfile(String profile) throws DescriptorValidationException {
        if(_validator instanceof ApplicationDescriptorValidator20) {
            Set<String> profiles = ((ApplicationDescriptorValidator20)_validator).supportedProfiles();
            return profiles.contains(profile);
        }
        else {
            return PROFILE_DESKTOP.equals(profile);
        }
    }

    /**
     * Initiate validations on application icons specified in the app descriptor
     *
     * @param icon Icon file
     * @param name Icon filename
     * @throws DescriptorValidationException On fatal validation failures
     * @see DescriptorValidationException
     */
    public void validateIcon(InputStream icon, String name, boolean allowCrushedPNG) throws DescriptorValidationException {
        // failIfError turns errors dispatched during the image check into a thrown exception.
        getValidator().validateImage(icon, name, allowCrushedPNG);
        failIfError();
    }

    /**
     * Initiate validations on the app's root-content swf specified in the app descriptor
     *
     * @param content Content file
     * @param allowHTML Content can be html
     * @throws DescriptorValidationException On fatal validation failures
     * @see DescriptorValidationException
     */
    public void validateInitialContent(InputStream content, boolean allowHTML) throws DescriptorValidationException {
        // failIfError turns errors dispatched during the content check into a thrown exception.
        getValidator().validateRootContentFile(content, allowHTML);
        failIfError();
    }

    /**
     * Get app filename
     *
     * @return Filename specified in app descriptor
     * @see Descriptor#hasErrors()
     */
    public String filename() {
        return ((ApplicationDescriptorValidator10)_validator).filename();
    }

    /**
     * Get initial window title of the app
     *
     * @return Initial window title of the app
     * @see Descriptor#hasErrors()
     */
    public String initialWindowTitle() {
        // An empty title falls back to name(), which may itself fall back to filename(). A title
        // of only spaces is kept, unlike in name().
        String value = ((ApplicationDescriptorValidator10)_validator).initialWindowTitle();
        if ((value == null) || (value.length() == 0)) {
            value = this.name();
        }
        return value;
    }

    /**
     * Get app name
     *
     * @return App name
     * @see Descriptor#hasErrors()
     */
    public String name() {
        String value = ((ApplicationDescriptorValidator10)_validator).name();
        // Unlike the title, a name of only whitespace counts as missing and falls back to
        // filename().
        if ((value == null) || (value.trim().length() == 0)) {
            value = this.filename();
        }
        return value;
    }

    public Map<String, String> localizedNames() {
        // The map is built once and cached. Later changes to the document are not seen, and
        // callers get the cached map itself, not a copy.
        if (_localizedNames == null) {
            _localizedNames = new HashMap<String, String>();
            NodeList textList = _document.getElementsByTagName("text");
            for(int i = 0; i < textList.getLength(); i++) {
                // Only text elements directly inside a name element count. Text elements elsewhere
                // in the descriptor are skipped.
                if(textList.item(i).getParentNode().getLocalName().equals("name")) {
                    // The language is taken from the first attribute of the text element, whatever
                    // its name. A repeated language keeps the last text.
                    String lang = textList.item(i).getAttributes().item(0).getNodeValue();
                    String name = textList.item(i).getTextContent();
                    _localizedNames.put(lang, name);
                }
            }
        }
        return _localizedNames;
    }

    /**
     * Get app id
     *
     * @return App id
     * @see Descriptor#hasErrors()
     */
    public String id() {
        return((ApplicationDescriptorValidator10)_validator).id();
    }

    /**
     * Get Application Descriptor namespace URI
     *
     * @return Namespace URI
     * @see Descriptor#hasErrors()
     */
    public String getNamespaceURI() {
        return _document.getDocumentElement().getNamespaceURI();
    }

    /**
     * Get app version number i.e. x.y.z without any words or other characters (valid from AIR 2.5)
     *
     * @return App version number
     * @see Descriptor#hasErrors()
     */
    public String versionNumber() {
        // Validators from 2.5 on hold a separate numeric version. Older ones derive it from the
        // free-form version string.
        if(_validator instanceof ApplicationDescriptorValidator25)
            return ((ApplicationDescriptorValidator25)_validator).versionNumber();
        else {
            // remove all words and letters and any track version
            Pattern pattern = Pattern.compile("(\\d+)(?:\\D+(\\d+))?(?:\\D+(\\d+))?");
            Matcher matcher = pattern.matcher(((ApplicationDescriptorValidator10)_validator).version());
            String convertedVersion = "";
            if(matcher.find()) {
                for(int i=1; i<=matcher.groupCount(); i++) {
                    String match = matcher.group(i);
                    if(match != null && match.length() > 0) {
                        // Each part is capped at 999, so "1000.5" gives "999.5". A digit run too
                        // long for an int makes parseInt throw NumberFormatException.
                        if(Integer.parseInt(match) > 999) {
                            convertedVersion += "999.";
                        } else {
                            convertedVersion += match + ".";
                        }
                    }
                }

                // A successful find always fills group 1, so at least one part exists. This drops
                // the trailing dot.
                return convertedVersion.substring(0,convertedVersion.length()-1);
            }
            // A version string with no digits at all becomes "1".
            return "1";
        }
    }

    /**
     * Get app user-readable version label.(valid from AIR 2.5)
     *
     * @return App version label. If it hasn't been set, it returns the value of versionNumber()
     * @see Descriptor#hasErrors()
     */
    public String versionLabel() {
        if(_validator instanceof ApplicationDescriptorValidator25){
            // versionLabel() must not return null here. An empty label falls back to the numeric
            // version.
            if(((ApplicationDescriptorValidator25)_validator).versionLabel().equals(""))
                return ((ApplicationDescriptorValidator25)_validator).versionNumber();
            else
                return ((ApplicationDescriptorValidator25)_validator).versionLabel();
        }
        else
            return ((ApplicationDescriptorValidator10)_validator).version();
    }

    /**
     * Get app copyright information
     *
     * @return App copyright information
     * @see Descriptor#hasErrors()
     */
    public String copyright() {
        return ((ApplicationDescriptorValidator10)_validator).copyright();
    }

    /**
     * Get app visibility. True if app is visible, false otherwise. If
     * not specified, it will be null.
     *
     * @return Visibility property of the app
     * @see Descriptor#hasErrors()
     */
    public Boolean visible() {
        return ((ApplicationDescriptorValidator10)_validator).visible();
    }

    /**
     * Get app aspectRatio. Will return valid value if the namespace is 2.0 or above.
     *
     * @return AspectRatio property of the app
     * @see Descriptor#hasErrors()
     */
    public String aspectRatio() {
        if(_validator instanceof ApplicationDescriptorValidator20)
            return ((ApplicationDescriptorValidator20)_validator).aspectRatio();
        else
            return null;
    }

    /**
     * Get app renderMode. Will return valid value if the namespace is 2.0 or above.
     *
     * @return RenderMode property of the app
     * @see Descriptor#hasErrors()
     */
    public String renderMode() {
        if(_validator instanceof ApplicationDescriptorValidator20)
            return ((ApplicationDescriptorValidator20)_validator).renderMode();
        else
            return null;
    }

    /**
     * Get app depthAndStencil property value.
     *
     * @return depthAndStencil property of the app
     * @see Descriptor#hasErrors()
     */
    public Boolean depthAndStencil() {
        if(_validator instanceof ApplicationDescriptorValidator32)
            return ((ApplicationDescriptorValidator32)_validator).depthAndStencil();
        else
            return null;
    }

    /**
     * Get app softKeyboardBehavior (valid only from AIR 2.6)
     *
     * @return softKeyboardBehavior property of the app
     * @see Descriptor#hasErrors()
     */
    public String softKeyboardBehavior() {
        if(_validator instanceof ApplicationDescriptorValidator26)
            return ((ApplicationDescriptorValidator26)_validator).softKeyboardBehavior();
        else
            return null;
    }

    /**
     * Get the display mode under OSX.
     *
     * @return the display mode as a string.
     *
     */
    public String osxDisplayMode() {
        if(_validator instanceof ApplicationDescriptorValidator36)
            return ((ApplicationDescriptorValidator36)_validator).osxDisplayMode();
        else
            return null;
    }

    /**
     * Get value of app autoOrients property.
     *
     * @return autoOrients property of the app
     * @see Descriptor#hasErrors()
     */
    public Boolean autoOrients() {
        if(_validator instanceof ApplicationDescriptorValidator20)
            return ((ApplicationDescriptorValidator20)_validator).autoOrients();
        else
            return null;
    }

    /**
     * Get value of app containsVideo property
     *
     * @return containsVideo property of the app
     * @see Descriptor#hasErrors()
     */
    public Boolean androidContainsVideo() {
        if(_validator instanceof ApplicationDescriptorValidator35)
            return ((ApplicationDescriptorValidator35)_validator).androidContainsVideo();
        else
            return null;
    }

    /**
     * Get app fullscreen property.
     *
     * @return Fullscreen property of the app
     * @see Descriptor#hasErrors()
     */
    public Boolean fullscreen() {
        if(_validator instanceof ApplicationDescriptorValidator20)
            return ((ApplicationDescriptorValidator20)_validator).fullScreen();
        else
            return null;
    }

    /**
     * Get icon image file path for the given dimension
     *
     * @param dimension Image dimension
     * @return Icon image file path if it exists in the app descriptor else null
     * @see Descriptor#hasErrors()
     */
    public String getIcon(int dimension) {
        // The key is the icon's pixel size, for example 48 for a 48x48 icon. A size not declared
        // gives null.
        return ((ApplicationDescriptorValidator10)_validator).appIcons().get(dimension);
    }

    /**
     * Get icon dimension
     *
     * @param icon Icon image file path
     * @return Icon dimension
     */
    public Dimension getIconDimension(String icon) {
        return getValidator().getIconDimension(icon);
    }

    /**
     * Get all app icons
     *
     * @return Collection of all app icons specified in the app descriptor
     * @see Descriptor#hasErrors()
     */
    public Collection<String> appIcons() {
        // This is a view over the validator's icon map, keyed by size.
        return ((ApplicationDescriptorValidator10)_validator).appIcons().values();
    }

    public Map<Integer, String> appIconsMap() {
        // This returns the validator's own map, not a copy.
        return ((ApplicationDescriptorValidator10)_validator).appIcons();
    }

    /**
     * Get all icons
     *
     * @return Collection of all icons known to the validator
     * @see #getIcon(int)
     * @see Descriptor#hasErrors()
     */
    public Collection<String> icons() {
        return getValidator().getIcons();
    }

    /**
     * Get app root content
     *
     * @return App root swf file path
     * @see Descriptor#hasErrors()
     */
    public String initialContent() {
        return ((ApplicationDescriptorValidator10)_validator).initialContent();
    }

    /**
     * Get maximum swf version supported by the app
     *
     * @return Max swf version supported by the app
     * @see Descriptor#hasErrors()
     */
    public int maxSWFVersion() {
        // The cast is unchecked, so this relies on the validator being an
        // ApplicationDescriptorValidator.
        return ((ApplicationDescriptorValidator)_validator).getMaximumSWFVersion();
    }

    public String getLSMinimumSystemVersion() {
        return ((ApplicationDescriptorValidator)_validator).getLSMinimumSystemVersion();
    }

    /**
     * Get app infoAdditions (valid only from AIR 2.0).
     *
     * @return infoAdditions property of the app
     * @see Descriptor#hasErrors()
     */
    public String iosInfoAdditions() {
        if(_validator instanceof ApplicationDescriptorValidator20)
            return ((ApplicationDescriptorValidator20)_validator).infoAdditions();
        else
            return null;
    }

    /**
     * Get app entitlements (valid only from AIR 3.1).
     *
     * @return entitlements property of the app
     * @see Descriptor#hasErrors()
     */
    public String iosEntitlements() {
        if(_validator instanceof ApplicationDescriptorValidator31)
            return ((ApplicationDescriptorValidator31)_validator).iosEntitlements();
        else
            return null;
    }

    /**
     * Get app iOS display tag value (valid only from AIR 2.6 for iOS platform))
     *
     * @return iOS display tag value  property of the app
     * @see Descriptor#hasErrors()
     */
    public String iosDisplayTagVal() {
        if (_validator instanceof ApplicationDescriptorValidator26)
            return ((ApplicationDescriptorValidator26) _validator).iosDisplayMode();
        else
            return null;
    }

    /**
    * Specifies which devices should not have the iPad native full screen display mode.
    * @return the space-delimited list of devices as a string
    */
    public String iosDisplayModeExcludedDevicesVal() {
        if(_validator instanceof ApplicationDescriptorValidator36)
            return ((ApplicationDescriptorValidator36)_validator).iosDisplayModeExcludedDevices();
        else
            return null;
    }
    public String iosRenderModeCPUDevices() {
        if(_validator instanceof ApplicationDescriptorValidator37)
            return ((ApplicationDescriptorValidator37)_validator).iosRenderModeCPUDevices();
        else
            return null;
    }
    /**
     * Return true if 32 bit color depth was specified, false otherwise.
     */
    public boolean useAndroid32bitColorDepth() {
        if(_validator instanceof ApplicationDescriptorValidator30)
            return ((ApplicationDescriptorValidator30)_validator).androidColorDepth().equals(ApplicationDescriptorValidator30.COLOR_32_BIT);
        else
            return false;
    }

    /**
     * Get app androidManifestAdditions (valid only from AIR 2.5).
     *
     * @return androidManifestInfo.manifestAdditions property of the app
     * @see Descriptor#hasErrors()
     */
    public String androidManifestInfo() {
        if(_validator instanceof ApplicationDescriptorValidator25)
            return ((ApplicationDescriptorValidator25)_validator).manifestAdditions();
        else
            return null;
    }

    /**
     * Return whether the migration grace period is in effect.
     *
     * @return migrationGracePeriodInEffect
     */
    public boolean migrationGracePeriodInEffect() {
        // This needs a validator; unlike usePackageSignatureForTimestamps, it has no fallback when
        // there is none.
        return _validator.migrationGracePeriodInEffect();
    }


    /**
     * Return whether timestamps should be created by packageAIR instead of signAIR
     *
     * @return usePackageSignatureForTimestamps; true if there is no validator
     */
    public boolean usePackageSignatureForTimestamps() {
        boolean result = true;
        if (_validator != null) {
            result = _validator.usePackageSignatureForTimestamps();
        }
        return result;
    }

    @Override
    public byte[] getBytes()
    {
        // This returns the stored array itself, so changes a caller makes to it are seen by this
        // descriptor.
        return _descriptorBytes;
    }

    /**
     * This holds the caller's rules for validate(). The fields are public and may be changed after
     * construction.
     */
    public static class ValidationParams {
        public String minimumNamespace;
        public String minimumNamespaceForExtensions;
        public String[] requiredProfiles;
        public boolean allowHTML;
        public boolean allowCrushedPNG;
        public boolean allowAllowBrowserInvocation;

        public ValidationParams(String minimumNamespace,
                                    String minimumNamespaceForExtensions,
                                    String[] requiredProfiles,
                                    boolean allowHTML,
                                    boolean allowCrushedPNG,
                                    boolean allowAllowBrowserInvocation) {

            // This chains to the five-argument form, which sets allowAllowBrowserInvocation to
            // true, and then overwrites it with the given value.
            this(minimumNamespace, minimumNamespaceForExtensions, requiredProfiles, allowHTML, allowCrushedPNG);
            this.allowAllowBrowserInvocation = allowAllowBrowserInvocation;
        }

        public ValidationParams(String minimumNamespace,
                                String minimumNamespaceForExtensions,
                                String[] requiredProfiles,
                                boolean allowHTML,
                                boolean allowCrushedPNG) {
            this.minimumNamespace = minimumNamespace;
            this.minimumNamespaceForExtensions = minimumNamespaceForExtensions;
            this.requiredProfiles = requiredProfiles;
            this.allowHTML = allowHTML;
            this.allowCrushedPNG = allowCrushedPNG;
            // Callers using the five-argument form allow allowBrowserInvocation by default.
            this.allowAllowBrowserInvocation = true;
        }
      }

    /**
     * Compares the namespace specified in the descriptor against the namespace passed in
     *
     * @param compareTo - the namespace you are comparing the app descriptor to
     * @return - a positive number if the app desc namespace is greater than the compareTo
     * 			a negative number if the app desc namespace is less than the compareTo
     * 			zero if they are equal
     */
    public int namespaceCompare(String compareTo) {
        // This uses the same index-order comparison as validate. An unknown namespace on either
        // side has index -1.
        List<String> nameSpacesAsList = Arrays.asList(NAMESPACES);

        int appDescInx = nameSpacesAsList.indexOf(_document.getDocumentElement().getNamespaceURI());
        int compareInx = nameSpacesAsList.indexOf(compareTo);

        // For example, a 3.0 descriptor (index 10) compared with 2.5 (index 7) gives 3. A
        // descriptor namespace not in the list compared with 1.0 (index 0) gives -1.
        return appDescInx - compareInx;
    }

    /**
     * Get the Application Descriptor namespace version number
     *
     * @return - a string containing the namespace version number
     */
    public String getNamespaceVersion() {
        return getVersionFromNamespace(this.getNamespaceURI());
    }

    /**
     * Will return the version number portion as a string from a url that follows the
     * URL pattern of "http://ns.adobe.com/air/application/3.0" with the version number
     * happening after the last '/'.
     */
    private String getVersionFromNamespace(String namespace) {
       // This takes the text after the last slash, so ".../application/1.5.1" gives "1.5.1". A
       // string with no slash is returned whole.
       return namespace.substring(namespace.lastIndexOf('/') + 1);
    }

    /**
     * Get extensions which this application requires.
     */
    public Set<String> getRequiredExtensions() {
        if(_validator instanceof ApplicationDescriptorValidator25) {
            return ((ApplicationDescriptorValidator25)_validator).getRequiredExtensions();
        } else {
            return null;
        }
    }

    public Set<String> supportedProfiles() {
        if(_validator instanceof ApplicationDescriptorValidator20)
            return ((ApplicationDescriptorValidator20)_validator).supportedProfiles();
        else
            return null;
    }

    public String getDescriptorFileName() {
        return _descriptorFileName;
    }

    public static final String PROFILE_DESKTOP = "desktop";
    public static final String PROFILE_EXTENDED_DESKTOP = "extendedDesktop";
    public static final String PROFILE_MOBILE_DEVICE = "mobileDevice";
    public static final String PROFILE_EXTENDED_MOBILE_DEVICE = "extendedMobileDevice";
    public static final String PROFILE_TV = "tv";
    public static final String PROFILE_EXTENDED_TV = "extendedTV";
    public static final String PROFILE_MOBILE_DEVICE_BASE = "mobileDeviceBase";

    /** List of all supported languages; i.e. the 15 languages supported by the AIR framework: <em>cs, de, en, es, fr, it, ja, ko, nl, pl, pt, ru, sv, tr, zh</em>*/
    public static final List<String> ALL_SUPPORTED_LANGUAGES = Arrays.asList(new String[] {
        "cs", "de", "en", "es", "fr", "it", "ja", "ko", "nl", "pl", "pt", "ru", "sv", "tr", "zh"
    });

    public static final String NAMESPACE_1_0 = "http://ns.adobe.com/air/application/1.0";
    public static final String NAMESPACE_1_1 = "http://ns.adobe.com/air/application/1.1";
    public static final String NAMESPACE_1_5 = "http://ns.adobe.com/air/application/1.5";
    public static final String NAMESPACE_1_5_1 = "http://ns.adobe.com/air/application/1.5.1";
    public static final String NAMESPACE_1_5_2 = "http://ns.adobe.com/air/application/1.5.2";
    public static final String NAMESPACE_1_5_3 = "http://ns.adobe.com/air/application/1.5.3";
    public static final String NAMESPACE_2_0 = "http://ns.adobe.com/air/application/2.0";
    public static final String NAMESPACE_2_5 = "http://ns.adobe.com/air/application/2.5";
    public static final String NAMESPACE_2_6 = "http://ns.adobe.com/air/application/2.6";
    public static final String NAMESPACE_2_7 = "http://ns.adobe.com/air/application/2.7";
    public static final String NAMESPACE_3_0 = "http://ns.adobe.com/air/application/3.0";
    public static final String NAMESPACE_3_1 = "http://ns.adobe.com/air/application/3.1";
    public static final String NAMESPACE_3_2 = "http://ns.adobe.com/air/application/3.2";
    public static final String NAMESPACE_3_3 = "http://ns.adobe.com/air/application/3.3";
    public static final String NAMESPACE_3_4 = "http://ns.adobe.com/air/application/3.4";
    public static final String NAMESPACE_3_5 = "http://ns.adobe.com/air/application/3.5";
    public static final String NAMESPACE_3_6 = "http://ns.adobe.com/air/application/3.6";
    public static final String NAMESPACE_3_7 = "http://ns.adobe.com/air/application/3.7";
    public static final String NAMESPACE_3_8 = "http://ns.adobe.com/air/application/3.8";
    public static final String NAMESPACE_3_9 = "http://ns.adobe.com/air/application/3.9";
    public static final String NAMESPACE_4_0 = "http://ns.adobe.com/air/application/4.0";
    public static final String NAMESPACE_13_0 = "http://ns.adobe.com/air/application/13.0";
    public static final String NAMESPACE_14_0 = "http://ns.adobe.com/air/application/14.0";
    public static final String NAMESPACE_15_0 = "http://ns.adobe.com/air/application/15.0";

    /**
     * The order must stay oldest to newest, because validate and namespaceCompare compare
     * positions in this array. A new namespace goes at the end and also needs entries in
     * NAMESPACE_CLASSNAMES and NAMESPACE_APIVERSIONS.
     */
    private static final String[] NAMESPACES = new String[] {
                NAMESPACE_1_0,
                NAMESPACE_1_1,
                NAMESPACE_1_5,
                NAMESPACE_1_5_1,
                NAMESPACE_1_5_2,
                NAMESPACE_1_5_3,
                NAMESPACE_2_0,
                NAMESPACE_2_5,
                NAMESPACE_2_6,
                NAMESPACE_2_7,
                NAMESPACE_3_0,
                NAMESPACE_3_1,
                NAMESPACE_3_2,
                NAMESPACE_3_3,
                NAMESPACE_3_4,
                NAMESPACE_3_5,
                NAMESPACE_3_6,
                NAMESPACE_3_7,
                NAMESPACE_3_8,
                NAMESPACE_3_9,
                NAMESPACE_4_0,
                NAMESPACE_13_0,
                NAMESPACE_14_0,
                NAMESPACE_15_0

        };

    /**
     * This maps each namespace to the name of the validator class for it. A namespace not listed
     * has no validator class name.
     */
    private static final Map<String, String> NAMESPACE_CLASSNAMES;
    static {
        Map<String, String> tempMap = new HashMap<String, String>();
        tempMap.put(NAMESPACE_1_0,"com.adobe.air.validator.ApplicationDescriptorValidator10");
        tempMap.put(NAMESPACE_1_1,"com.adobe.air.validator.ApplicationDescriptorValidator11");
        tempMap.put(NAMESPACE_1_5,"com.adobe.air.validator.ApplicationDescriptorValidator15");
        tempMap.put(NAMESPACE_1_5_1,"com.adobe.air.validator.ApplicationDescriptorValidator151");
        tempMap.put(NAMESPACE_1_5_2,"com.adobe.air.validator.ApplicationDescriptorValidator152");
        tempMap.put(NAMESPACE_1_5_3,"com.adobe.air.validator.ApplicationDescriptorValidator153");
        tempMap.put(NAMESPACE_2_0,"com.adobe.air.validator.ApplicationDescriptorValidator20");
        tempMap.put(NAMESPACE_2_5,"com.adobe.air.validator.ApplicationDescriptorValidator25");
        tempMap.put(NAMESPACE_2_6,"com.adobe.air.validator.ApplicationDescriptorValidator26");
        tempMap.put(NAMESPACE_2_7,"com.adobe.air.validator.ApplicationDescriptorValidator27");
        tempMap.put(NAMESPACE_3_0,"com.adobe.air.validator.ApplicationDescriptorValidator30");
        tempMap.put(NAMESPACE_3_1,"com.adobe.air.validator.ApplicationDescriptorValidator31");
        tempMap.put(NAMESPACE_3_2,"com.adobe.air.validator.ApplicationDescriptorValidator32");
        tempMap.put(NAMESPACE_3_3,"com.adobe.air.validator.ApplicationDescriptorValidator33");
        tempMap.put(NAMESPACE_3_4,"com.adobe.air.validator.ApplicationDescriptorValidator34");
        tempMap.put(NAMESPACE_3_5,"com.adobe.air.validator.ApplicationDescriptorValidator35");
        tempMap.put(NAMESPACE_3_6,"com.adobe.air.validator.ApplicationDescriptorValidator36");
        tempMap.put(NAMESPACE_3_7,"com.adobe.air.validator.ApplicationDescriptorValidator37");
        tempMap.put(NAMESPACE_3_8,"com.adobe.air.validator.ApplicationDescriptorValidator38");
        tempMap.put(NAMESPACE_3_9,"com.adobe.air.validator.ApplicationDescriptorValidator39");
        tempMap.put(NAMESPACE_4_0,"com.adobe.air.validator.ApplicationDescriptorValidator40");
        tempMap.put(NAMESPACE_13_0,"com.adobe.air.validator.ApplicationDescriptorValidator130");
        tempMap.put(NAMESPACE_14_0,"com.adobe.air.validator.ApplicationDescriptorValidator140");
        tempMap.put(NAMESPACE_15_0,"com.adobe.air.validator.ApplicationDescriptorValidator150");
        NAMESPACE_CLASSNAMES = Collections.unmodifiableMap(tempMap);
    }

    /**
     * This maps each namespace to its API version. Both 1.0 and 1.1 map to 1, and 1.5.2 and 1.5.3
     * map to 6, so the mapping is not one-to-one.
     */
    private static final Map<String, Integer> NAMESPACE_APIVERSIONS;
    static {
        Map<String, Integer> tempMap = new HashMap<String, Integer>();
        tempMap.put(NAMESPACE_1_0,1);
        tempMap.put(NAMESPACE_1_1,1);
        tempMap.put(NAMESPACE_1_5,3);
        tempMap.put(NAMESPACE_1_5_1,4);
        tempMap.put(NAMESPACE_1_5_2,6);
        tempMap.put(NAMESPACE_1_5_3,6);
        tempMap.put(NAMESPACE_2_0,8);
        tempMap.put(NAMESPACE_2_5,9);
        tempMap.put(NAMESPACE_2_6,11);
        tempMap.put(NAMESPACE_2_7,13);
        tempMap.put(NAMESPACE_3_0,15);
        tempMap.put(NAMESPACE_3_1,17);
        tempMap.put(NAMESPACE_3_2,19);
        tempMap.put(NAMESPACE_3_3,21);
        tempMap.put(NAMESPACE_3_4,23);
        tempMap.put(NAMESPACE_3_5,25);
        tempMap.put(NAMESPACE_3_6,27);
        tempMap.put(NAMESPACE_3_7,29);
        tempMap.put(NAMESPACE_3_8,31);
        tempMap.put(NAMESPACE_3_9,33);
        tempMap.put(NAMESPACE_4_0,35);
        tempMap.put(NAMESPACE_13_0,37);
        tempMap.put(NAMESPACE_14_0,39);
        tempMap.put(NAMESPACE_15_0,41);
        NAMESPACE_APIVERSIONS = Collections.unmodifiableMap(tempMap);
    }

    @Override
    protected
    String
    getValidatorClassNameFromNamespaceUri ( String namespaceUri )
    {
        // This returns null for a namespace that is not in the table.
        return NAMESPACE_CLASSNAMES.get( namespaceUri );
    }

    @Override
    protected
    ApplicationDescriptorValidator
    getValidator ( )
    {
        // The cast is unchecked, so this relies on every validator for this descriptor being an
        // ApplicationDescriptorValidator.
        return (ApplicationDescriptorValidator)_validator;
    }

    /**
     * Get app supported languages. Will return valid value if the namespace is 3.2 or above.
     *
     * @return supportedLanguages property of the app
     * @see Descriptor#hasErrors()
     */
    public List<String> supportedLanguages() {
        if(_validator instanceof ApplicationDescriptorValidator32) {
            return ((ApplicationDescriptorValidator32)_validator).supportedLanguages();
        } else {
            return null;
        }
    }

    /**
     * Get app external Swfs. Will return valid value if the namespace is 3.7 or above.
     *
     * @return externalSwfs property of the app
     * @see Descriptor#hasErrors()
     */
    public HashSet<String> externalSwfs() {
        if(_validator instanceof ApplicationDescriptorValidator37) {
            return ((ApplicationDescriptorValidator37)_validator).externalSwfs();
        } else {
            return null;
        }
    }

    /**
     * Returns the air api version for the given descriptor namespace
     *
     * @param namespaceURI of the descriptor
     *
     * @return api version
     * @throws IllegalArgumentException if the namespaceURI is invalid
     */
    public static int GetAPIVersionForNSURI(String namespaceURI) {
        // Unlike GetPlatformAPIVersion, a null URI is not accepted and also throws, since no entry
        // has a null key.
        Integer uriVersion = NAMESPACE_APIVERSIONS.get(namespaceURI);
        if(uriVersion == null)
            throw new IllegalArgumentException("Invalid namespaceURI");
        return uriVersion.intValue();
    }

    /**
     * Returns the api version for the namespace, capped by the api version of the swf version
     *
     * @param namespaceURI of the descriptor
     * @param swfVersion the external swf version
     *
     * @return api version
     * @throws IllegalArgumentException if the namespaceURI or the swfVersion is invalid
     */
    public static int GetPlatformAPIVersion(String namespaceURI, int swfVersion) {
        // Both start at 42, which is above every value either table can produce, so a null
        // namespace leaves the SWF-derived value to decide.
        int apiVersion = 42;
        int swfAPIVersion = 42;
        if(namespaceURI != null) {
            Integer uriVersion = NAMESPACE_APIVERSIONS.get(namespaceURI);
            if(uriVersion == null)
                throw new IllegalArgumentException("Invalid namespaceURI");
            apiVersion = uriVersion.intValue();
        }

        // SWF versions below 9 are treated as 9 and map to API version 1.
        if(swfVersion < 9) {
            swfVersion = 9;
        }
        // Only SWF versions 9 through 26 are mapped; anything higher throws.
        switch(swfVersion)
        {
            case 9:
                swfAPIVersion = 1;
                break;
            case 10:
                swfAPIVersion = 9;
                break;
            case 11:
                swfAPIVersion = 11;
                break;
            case 12:
                swfAPIVersion = 13;
                break;
            case 13:
                swfAPIVersion = 15;
                break;
            case 14:
                swfAPIVersion = 17;
                break;
            case 15:
                swfAPIVersion = 19;
                break;
            case 16:
                swfAPIVersion = 21;
                break;
            case 17:
                swfAPIVersion = 23;
                break;
            case 18:
                swfAPIVersion = 25;
                break;
            case 19:
                swfAPIVersion = 27;
                break;
            case 20:
                swfAPIVersion = 29;
                break;
            case 21:
                swfAPIVersion = 31;
                break;
            case 22:
                swfAPIVersion = 33;
                break;
            case 23:
                swfAPIVersion = 35;
                break;
            case 24:
                swfAPIVersion = 37;
                break;
            case 25:
                swfAPIVersion = 39;
                break;
            case 26:
                swfAPIVersion = 41;
                break;
            default:
                throw new IllegalArgumentException("Invalid swfVersion");
        }

        // The result is the smaller of the two. For example, namespace 3.0 (15) with SWF version
        // 11 (11) gives 11, and a null namespace with SWF version 20 gives 29.
        if(apiVersion > swfAPIVersion) {
            apiVersion = swfAPIVersion;
        }
        return apiVersion;
    }

}
