/*
 * Backs up and restores the builder's layouts and their resource files for Confluence
 * administrators, optionally together with aliases, global page templates and user macros. A
 * download gathers the chosen data into one map, keyed by marker strings and layout ids. It
 * serialises that map with XStream into a single XML entry of a zip file in the temp dir, then
 * adds each layout's resource files as "layoutId/fileName" entries. An upload takes either that
 * XML alone or the whole zip, and hands the map to importBackupData, which restores aliases,
 * templates and macros and then writes layouts parents-first. Zip resource entries are first
 * copied to the temp dir. They reach the resource manager only if the stored layout already lists
 * them, and every copied file is deleted afterwards. The flags aliases, templates, usermacros,
 * merge and layoutId come from request parameters set before the action method runs, and they
 * steer both directions.
 */
package com.zaldaria.confluence.builder.themeadmin;

import com.zaldaria.confluence.builder.BestGuessReflectionConverter;
import com.zaldaria.confluence.builder.BuilderAction;
import com.zaldaria.confluence.builder.BuilderAdminAction;
import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.aliases.WebuiAliasManager;
import com.zaldaria.confluence.builder.aliases.model.WebuiAlias;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.layouts.model.LayoutResource;
import com.zaldaria.confluence.builder.resources.BuilderResourceManager;
import com.zaldaria.confluence.builder.resources.CssCacheManager;
import com.zaldaria.confluence.builder.resources.TextResourceCacheManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.UserMacroConfig;
import com.atlassian.confluence.renderer.UserMacroLibrary;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.alias.CannotResolveClassException;
import com.thoughtworks.xstream.core.BaseException;
import com.thoughtworks.xstream.core.JVM;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * WebWork action behind the backup tab. The layoutManager, getRemoteUser and the action-error list
 * it uses are inherited from its superclass.
 */
public class ZippedBackupAction extends BuilderAdminAction{

    /*
     * Dependencies
     */
    private static final Logger log = Logger.getLogger(BuilderAction.class);
    /**
     * The three marker keys hold the non-layout sections of a backup map. Every other value in the
     * map that is a Layout is treated as a layout to restore.
     */
    private static final String ALIASES_KEY = "@aliases@";
    private static final String TEMPLATES_KEY = "@templates@";
    private static final String USERMACROS_KEY = "@usermacros@";
    /**
     * Name of the zip entry holding the XStream XML. On upload it is matched case-insensitively.
     */
    private static final String LAYOUT_DATA_FILENAME = "layout-data.xml";
    /**
     * Byte size of the copy buffers, used when writing resources into the zip and when extracting
     * them from an uploaded one.
     */
    private static final int BUFFER_SIZE = 1204;
    /**
     * Multipart field name under which doUploadBackup looks for the uploaded file.
     */
    public static final String UPLOADED_DATA = "uploadedData";
    private UserMacroLibrary userMacroLibrary;
    private PageTemplateManager pageTemplateManager;
    private BuilderPermissionManager builderPermissionManager;
    private WebuiAliasManager webuiAliasManager;
    private BuilderResourceManager builderResourceManager;

    /*
     * Parameters
     */
    private XStream xStream;
    private String uploadedData;
    /**
     * When true and a layout with the same id is already stored, the uploaded layout is overlaid
     * onto it instead of replacing it.
     */
    private Boolean merge;
    private Boolean aliases;
    private Boolean templates;
    private Boolean usermacros;
    private String layoutId;
    /**
     * File name, inside the temp dir, of the zip built by the last download. The view reads it
     * through getBackupOutput.
     */
    private String backupOutput;

    public void setBuilderResourceManager(BuilderResourceManager builderResourceManager) {
        this.builderResourceManager = builderResourceManager;
    }

    public void setWebuiAliasManager(WebuiAliasManager webuiAliasManager) {
        this.webuiAliasManager = webuiAliasManager;
    }

    public void setBuilderPermissionManager(BuilderPermissionManager builderPermissionManager) {
        this.builderPermissionManager = builderPermissionManager;
    }

    public void setUserMacroLibrary(UserMacroLibrary userMacroLibrary) {
        this.userMacroLibrary = userMacroLibrary;
    }

    public void setPageTemplateManager(PageTemplateManager pageTemplateManager) {
        this.pageTemplateManager = pageTemplateManager;
    }

    /*
     * XStream configuration
     */
    private XStream getXStream() {
        // Built lazily once per action instance and reused for both serialising and parsing.
        if (xStream == null) {
            xStream = new XStream() {
                // An uploaded backup names only the types a backup holds; any other type is refused
                // before it is made.
                protected MapperWrapper wrapMapper(MapperWrapper next) {
                    return new MapperWrapper(next) {
                        public Class realClass(String elementName) {
                            Class type = super.realClass(elementName);
                            // For example, an element naming java.util.HashMap passes the check,
                            // while one naming java.io.File fails it and ends the parse with an
                            // exception.
                            if (!isBackupType(type))
                                throw new CannotResolveClassException(elementName + " is not part of a backup");
                            return type;
                        }
                    };
                }
            };
            // Resolves class names through this class's own loader, so the builder's model classes
            // can be found from the XML.
            xStream.setClassLoader(this.getClass().getClassLoader());
            // Priority -19 ranks this converter just above XStream's very-low level (-20), where
            // its default reflection converter sits. It therefore takes the types that no more
            // specific converter claims.
            xStream.registerConverter(
                    new BestGuessReflectionConverter(xStream.getClassMapper(),new JVM().bestReflectionProvider()), -19);
        }
        return xStream;
    }

    /*
     * The types a backup holds: plain values, nulls, dates, the collections of java.util, and the
     * builder's and the host's own model classes (layouts, aliases, templates and user macros)
     */
    private static boolean isBackupType(Class type) {
        // Arrays are judged by their element type, recursively: String[][] is accepted, while
        // Object[] is refused because java.lang.Object matches no rule.
        if (type.isArray())
            return isBackupType(type.getComponentType());
        String name = type.getName();
        // The package tests narrow the interface tests: Integer passes but java.math.BigDecimal
        // does not, and a Map counts only if its class lives in java.util. Any class under the two
        // listed package prefixes passes, whatever it is.
        return type.isPrimitive() || type == Mapper.Null.class
                || type == String.class || type == Boolean.class || type == Character.class
                || (Number.class.isAssignableFrom(type) && name.startsWith("java.lang."))
                || Date.class.isAssignableFrom(type)
                || ((Map.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type)) && name.startsWith("java.util."))
                || name.startsWith("com.zaldaria.confluence.builder.") || name.startsWith("com.atlassian.confluence.");
    }

    /*
     * Functionality to flatten the layout hierarchy below a layout
     */
    private ArrayList getChildren(HashMap hierarchy, String layoutId) {
        // Returns the layout's direct children first, then each child's descendants in turn. For
        // hierarchy {A:[B,C], B:[D]}, getChildren(A) gives [B,C] plus getChildren(B)=[D] plus
        // getChildren(C)=[], so [B,C,D]. Each id therefore comes after its parent.
        ArrayList output = new ArrayList();
        ArrayList children = (ArrayList)hierarchy.get(layoutId);
        if(children!=null) {
            output.addAll(children);
            Iterator iterator = children.iterator();
            while(iterator.hasNext()) {
                output.addAll(getChildren(hierarchy,(String)iterator.next()));
            }
        }
        return output;
    }

    /*
     * Functionality to import data
     */
    private void importBackupData(HashMap backup) {
        // Each section is imported only when its request flag is true and the backup holds its
        // key. The section is removed from the map as it is read.
        if(Boolean.TRUE.equals(aliases) && backup.containsKey(ALIASES_KEY)) {
            log.debug("Importing alias data");
            Map aliases = (Map)backup.remove(ALIASES_KEY);
            Iterator iterator = aliases.values().iterator();
            while(iterator.hasNext()) {
                WebuiAlias alias = (WebuiAlias)iterator.next();
                webuiAliasManager.addAlias(alias);
            }
        }
        if(Boolean.TRUE.equals(this.templates) && backup.containsKey(TEMPLATES_KEY)) {
            log.debug("Importing template data");
            List templates = (List)backup.remove(TEMPLATES_KEY);
            List globalTemplates = pageTemplateManager.getGlobalPageTemplates();
            // Indexes the existing global templates by name, so each imported template is saved
            // against the same-named one, or against null when there is none. If two existing
            // templates share a name, the later one wins.
            Map globalTemplatesMap = new HashMap();
            Iterator globalTemplateIterator = globalTemplates.iterator();
            while(globalTemplateIterator.hasNext()) {
                PageTemplate pageTemplate = (PageTemplate)globalTemplateIterator.next();
                globalTemplatesMap.put(pageTemplate.getName(),pageTemplate);
            }
            Iterator templateIterator = templates.iterator();
            while(templateIterator.hasNext()) {
                PageTemplate pageTemplate = (PageTemplate)templateIterator.next();
                // Only name, description, content and labels are copied into a fresh PageTemplate,
                // so any other field in the backup is not carried over.
                PageTemplate template = new PageTemplate();
                template.setName(pageTemplate.getName());
                template.setDescription(pageTemplate.getDescription());
                template.setContent(pageTemplate.getContent());
                template.setLabels(pageTemplate.getLabels());
                pageTemplateManager.savePageTemplate(template,(PageTemplate)globalTemplatesMap.get(template.getName()));
            }
        }
        if(Boolean.TRUE.equals(this.usermacros) && backup.containsKey(USERMACROS_KEY)) {
            log.debug("Importing user macros");
            Map usermacros = (Map)backup.remove(USERMACROS_KEY);
            Iterator iterator = usermacros.values().iterator();
            while(iterator.hasNext()) {
                // Each macro config is handed to addUpdateMacro. The map's keys, the macro names,
                // are not used here.
                userMacroLibrary.addUpdateMacro((UserMacroConfig)iterator.next());
            }
        }
        log.debug("Importing layout data");
        // hierarchy maps a parent id to the ids of the backed-up layouts that name it as parent.
        // layouts maps each id to its uploaded layout.
        HashMap hierarchy = new HashMap();
        HashMap layouts = new HashMap();

        /*
         * Harvest all of the layouts found in the backup stream
         */
        Iterator iterator = backup.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            if(entry.getValue() instanceof Layout) {
                Layout layout = (Layout)entry.getValue();
                layouts.put(layout.getLayoutId(),layout);
                String parent = layout.getParentId();
                // A null parent id becomes a key like any other, since HashMap allows null keys.
                if(!hierarchy.containsKey(parent))
                    hierarchy.put(parent,new ArrayList());
                ArrayList list = (ArrayList)hierarchy.get(parent);
                list.add(layout.getLayoutId());
            }
        }
        /*
         * create alist of real parent Ids
         */
        ArrayList parents = new ArrayList();
        // A root is a hierarchy key that appears in no key's child list. If the backup holds A
        // (parent DEFAULT) and B (parent A), the keys are DEFAULT and A. A is listed under
        // DEFAULT, so only DEFAULT is a root.
        Iterator parentIterator = hierarchy.keySet().iterator();
        while(parentIterator.hasNext()) {
            String layoutId = (String)parentIterator.next();
            boolean isParent = true;
            Iterator childIterator = hierarchy.keySet().iterator();
            while(childIterator.hasNext()) {
                String key = (String)childIterator.next();
                ArrayList list = (ArrayList)hierarchy.get(key);
                if(list.indexOf(layoutId)>-1) {
                    isParent = false;
                    break;
                }
            }
            if(isParent) {
                parents.add(layoutId);
            }
        }
        /*
         * create a hierarchically sorted imported layouts
         */
        ArrayList sortOrder = new ArrayList();
        // Lists the roots first, then each root's descendants, so every parent is written before
        // its children. The example gives [DEFAULT, A, B].
        sortOrder.addAll(parents);
        Iterator parentsIterator = parents.iterator();
        while(parentsIterator.hasNext()) {sortOrder.addAll(getChildren(hierarchy,(String)parentsIterator.next()));}

        /*
         * restore the layouts
         */
        Iterator sortIterator = sortOrder.iterator();
        while(sortIterator.hasNext()) {
            String layoutId = (String)sortIterator.next();
            log.debug("Importing layout: "+layoutId);
            // load the layout from the backup
            Layout uploadedLayout = (Layout)layouts.get(layoutId);
            // Ids with no uploaded layout, such as a root like DEFAULT that is outside the backup,
            // are skipped.
            if(uploadedLayout!=null) {

                // attempt to load the existing layout
                Layout layout = layoutManager.getLayout(layoutId);

                /*
                 * work out which layout parent we need
                 */
                Layout parentLayout = null;
                // The parent is chosen as follows: the stored layout's parent if that still
                // exists, else the uploaded layout's parent if that exists, else DEFAULT. For
                // example, an uploaded B naming a missing parent X, with no stored B, ends up
                // under DEFAULT with parentLayout null.
                String parentLayoutId = "DEFAULT";
                if(layout!=null) { // is it a merge?
                    parentLayoutId = layout.getParentId();
                    parentLayout = layoutManager.getLayout(parentLayoutId);
                } 
                if(parentLayout==null) { // not a merge or merge with missing layout
                    parentLayoutId = uploadedLayout.getParentId();
                    parentLayout = layoutManager.getLayout(parentLayoutId);
                    if(parentLayout==null) { // protect against problems with bad parent Ids
                        parentLayoutId = "DEFAULT";
                    }
                }
                // The uploaded layout's parent id is overwritten in every case. It becomes the
                // stored parent whenever the uploaded layout replaces the existing one.
                uploadedLayout.setParentId(parentLayoutId); // might have changed
                // Merging happens only when a layout with this id is stored and merge is true.
                // Otherwise the uploaded layout is stored as it is, creating or replacing the
                // layout.
                if(layout!=null && Boolean.TRUE.equals(merge)) {
                    /*
                     * merging
                     */
                    if(parentLayout!=null) {
                        /*
                         * we have a parent layout, underlay this merge
                         * to create a correctly parented layout for merging into
                         * the layoutManager version
                         */
                        uploadedLayout.underlay(parentLayout);
                    } 
                    layout.overlay(uploadedLayout);
                } else {
                    /*
                     * import
                     */
                    layout = uploadedLayout;
                }
                // layout contains merged version of deserialised and existing layout
                // write it out
                try {
                    // A failed write is recorded as an action error and the loop goes on, so one
                    // bad layout does not stop the rest.
                    layoutManager.setLayout(layout,null);
                } catch (BuilderException e) {
                    log.warn("Error restoring layout with Id '"+layoutId+"' : "+e.getMessage());
                    addActionError("Error restoring layout with Id '"+layoutId+"' : "+e.getMessage());
                }
            }
        }
    }

    @Override
    public String getActionName() {
        // Reports BackupAction's class name, so this action goes by the backup action's name.
        return getActionName(BackupAction.class.getName());
    }

    @Override
    public String getTab() {
        return "backup";
    }

    /**
     * Only shows the backup page; no data is read.
     */
    public String doDefault() {
        return "success";
    }

    /*
     * Functionality to extract data
     */
    private HashMap getBackupData() {
        // The default layout is fetched once and underlaid beneath each exported layout, so the
        // backup carries the values those layouts inherit.
        Layout defaultLayout = layoutManager.getDefaultLayout();
        HashMap output = new HashMap();
        // Aliases are stored even when empty. Templates and macros are stored only when there is
        // at least one, so an import of an empty section finds no key.
        if(Boolean.TRUE.equals(aliases))
            output.put(ALIASES_KEY,webuiAliasManager.getAliases());
        if(Boolean.TRUE.equals(this.templates)) {
            List templates = pageTemplateManager.getGlobalPageTemplates();
            if(templates.size()>0)
                output.put(TEMPLATES_KEY,templates);
        }
        if(Boolean.TRUE.equals(this.usermacros)) {
            Set macroNames = userMacroLibrary.getMacroNames();
            if(macroNames.size()>0) {
                Map usermacros = new HashMap();
                Iterator iterator = macroNames.iterator();
                while(iterator.hasNext()) {
                    String macroname = (String)iterator.next();
                    usermacros.put(macroname, userMacroLibrary.getMacro(macroname));
                }
                output.put(USERMACROS_KEY,usermacros);
            }
        }
        if("@all@".equalsIgnoreCase(this.layoutId)) {
            // Layout ids are taken from the keys of getLayoutNames. A missing layout adds an
            // action error, which makes doDownloadBackup stop before writing the zip.
            Set layoutIds = layoutManager.getLayoutNames().keySet();
            Iterator iterator = layoutIds.iterator();
            while(iterator.hasNext()) {
                String layoutId = (String)iterator.next();
                if(!"DEFAULT".equalsIgnoreCase(layoutId)) {
                    Layout layout = layoutManager.getLayout(layoutId);
                    if(layout!=null) {
                        // tacks on the underlying layouts
                        layout.underlay(defaultLayout);
                        output.put(layout.getLayoutId(),layout);
                    } else {
                        addActionError("Error retrieving layout with Id '"+layoutId);
                    }
                }
            }
        } else if(this.layoutId!=null && this.layoutId.length()>0 && !"@dashboard@".equalsIgnoreCase(this.layoutId) && !"@aliases@".equalsIgnoreCase(this.layoutId)) {
            
            // Unlike the "@all@" branch, a single layout is fetched flattened.
            Layout layout = layoutManager.getFlattenedLayout(this.layoutId);

            if(layout!=null) {
                // tacks on the underlying layouts
                layout.underlay(defaultLayout);
                output.put(layout.getLayoutId(), layout);
            } else {
                addActionError("Error retrieving layout with Id '"+this.layoutId);
            }
        }
        return output;
    }

    /**
     * Walks up the parent chain until reaching DEFAULT or a null parent. It collects each layout's
     * resource map under its layout id, ancestors first. For C (parent B, parent DEFAULT) the
     * result is {B: B's resources, C: C's resources}. DEFAULT's own resources are never included,
     * and an unknown id gives an empty map.
     */
    private HashMap getResources(String layoutId) {
        HashMap resources = new HashMap();
        Layout layout = layoutManager.getLayout(layoutId);
        if(layout!=null) {
            if(layout.getParentId()!=null && !"DEFAULT".equalsIgnoreCase(layout.getParentId()))
                resources.putAll(getResources(layout.getParentId()));
            if(layout.getResources()!=null) {
                resources.put(layout.getLayoutId(), layout.getResources());
            }
        }
        return resources;
    }

    /*
     * Action methods
     */
    public String doDownloadBackup() {
        // Only a logged-in Confluence administrator gets a backup. Anyone else gets an action
        // error and "error".
        User user = getRemoteUser();
        if(user == null) {
            addActionError("You must be logged in to access this functionality");
            return "error";
        } else if (builderPermissionManager.isConfluenceAdministrator(user)) {
            HashMap output = getBackupData();
            // An error from getBackupData, such as a layout that can't be found, ends the action
            // before any file is created.
            if(hasActionErrors())
                return "error";
            // get all the resources for these layouts
            HashMap resources = new HashMap();
            // Resource maps are merged by layout id, so an ancestor shared by several backed-up
            // layouts is added once.
            Iterator iterator = output.values().iterator();
            while(iterator.hasNext()) {
                Object o = iterator.next();
                if(o instanceof Layout) {
                    Layout layout = (Layout)o;
                    resources.putAll(getResources(layout.getLayoutId()));
                }
            }
            // build a dated filename
            Date now = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd_HH.mm");
            // The name has minute resolution, for example "builder-backup.<yyyy.MM.dd>_14.05.zip"
            // for a backup taken at 14:05. Two backups within the same minute write to the same
            // file.
            backupOutput="builder-backup."+sdf.format(now)+".zip";

            // create stream to temp dir
            log.debug("creating backup file: "+backupOutput);
            File backupFile = new File(builderResourceManager.getTempDir(),backupOutput);
            try {
                log.debug("creating zip file: "+backupFile.getAbsolutePath());

                ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backupFile));
                log.debug("adding layout data");
                try {
                    zip.putNextEntry(new ZipEntry(LAYOUT_DATA_FILENAME));
                    // The XML is encoded with the platform default charset. importZipFile and
                    // importXmlFile read it back with InputStreamReader's default charset, so the
                    // two sides agree on the same JVM.
                    zip.write(getXStream().toXML(output).getBytes());
                    zip.closeEntry();
                } catch (IOException e) {
                    addActionError("Error adding layout xml to zipped backup: "+e.getMessage());
                }

                log.debug("adding layout resources");

                byte[] buf = new byte[BUFFER_SIZE];
                int len;

                Iterator layoutIterator = resources.entrySet().iterator();
                while(layoutIterator.hasNext()) {
                    Map.Entry resourcesEntry = (Map.Entry)layoutIterator.next();
                    // Each value must be a HashMap keyed by resource name with LayoutResource
                    // values, as built by getResources from layout.getResources().
                    Iterator resourceIterator = ((HashMap)resourcesEntry.getValue()).entrySet().iterator();
                    while(resourceIterator.hasNext()) {
                        Map.Entry entry = (Map.Entry)resourceIterator.next();
                        LayoutResource layoutResource = (LayoutResource)entry.getValue();
                        if(layoutResource!=null) {
                            try {
                                // The file is looked up by layout id and resource name. A null
                                // result means there is no file, and the resource is skipped
                                // without an error.
                                File resource = builderResourceManager.getResource((String)resourcesEntry.getKey(), layoutResource.getName());
                                if(resource!=null) {
                                    log.debug("adding "+resource.getName());
                                    FileInputStream fis = new FileInputStream(resource);
                                    try {
                                        // Uses the two-part "layoutId/fileName" form, for example
                                        // "A/style.css", which importZipFile splits back apart.
                                        zip.putNextEntry(new ZipEntry(resourcesEntry.getKey()+"/"+resource.getName()));
                                        
                                        // read returns -1 at the end of the file. Each chunk it
                                        // returns is written with its own length.
                                        while ((len = fis.read(buf)) >= 0)
                                          zip.write(buf, 0, len);

                                        zip.closeEntry();
                                    } catch (IOException e) {
                                        log.error("unable to create resource in zip"+e.getMessage());
                                    }
                                    fis.close();
                                }
                            } catch (FileNotFoundException e) {
                                log.error("Unable to locate resource: "+e.getMessage());
                            }
                        } else {
                            log.error("Invalid resource found in layout '"+resourcesEntry.getKey()+"' with name: "+entry.getKey());
                            // A null resource ends the loop over that layout's remaining
                            // resources. Other layouts are still added.
                            break;
                        }
                    }
                }
                zip.close();             
                // An error while adding the XML entry still leaves a zip file on disk, but the
                // result is "error".
                if(hasActionErrors())
                    return "error";
                return "success";
            } catch (IOException e) {
                // Any IOException from creating, writing or closing the zip ends up here and gives
                // "error".
                addActionError("Unable to close zip file: "+e.getMessage());
            }
            return "error";
        } else {
            addActionError("Insufficient Priveledges");
            return "error";
        }
    }

    /**
     * Parses the whole uploaded file as one backup map, reading it with the default charset. Only
     * a HashMap root is imported. A parse error is recorded as an action error, and any other root
     * type is ignored.
     */
    private void importXmlFile(File file) {
        Object data = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            Reader reader = new BufferedReader(new InputStreamReader(fis));
            try {
                data = getXStream().fromXML(reader);
            } catch (BaseException e) {
                addActionError("Invalid file format : "+e.getMessage());
            } finally {
                // The file stream is closed after parsing, whether or not the parse succeeded.
                fis.close();
            }

        } catch (IOException e) {
            addActionError("Error reading file");
        }
        if(data instanceof HashMap) {
            importBackupData((HashMap) data);
        }
    }
    
    /**
     * Works in two passes. While reading the entries it imports the XML entry at once and copies
     * resource entries to the temp dir. After all entries are read, it copies into the resource
     * manager those files the stored layouts list. Because of this order, layouts restored from
     * the XML are already stored when the resources are matched, wherever the XML entry sits in
     * the zip.
     */
    private void importZipFile(File file){

        log.debug("importing zip file: "+file.getAbsolutePath());

        ZipInputStream zipInputStream;
        try {
            zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
        } catch (FileNotFoundException e) {
            log.error("unable to locate uploaded zip file: "+e.getMessage());
            addActionError("unable to locate uploaded zip file: "+e.getMessage());
            return;
        }
       
        if(zipInputStream==null) {
            addActionError("Error decompressing zip file");
        }
        File tempDir = builderResourceManager.getTempDir();
        log.debug("unzipping uploaded backup to: "+tempDir.getAbsolutePath());
        ZipEntry zipEntry;
        Map importedFiles = new HashMap();
        try {
            while ((zipEntry = zipInputStream.getNextEntry())!=null) {

                log.debug("processing zip-entry: "+zipEntry.getName());

                /*
                 * LAYOUT_DATA_FILENAME
                 */
                if(LAYOUT_DATA_FILENAME.equalsIgnoreCase(zipEntry.getName())) {
                    Object data = null;
                    // The reader reads only the current entry. It is left open because closing it
                    // would close the zip stream and end the loop.
                    Reader reader = new BufferedReader(new InputStreamReader(zipInputStream));
                    try {
                        data = getXStream().fromXML(reader);
                    } catch (BaseException e) {
                        addActionError("Invalid file format : "+e.getMessage());
                    }
                    if(data instanceof HashMap) {
                        importBackupData((HashMap) data);
                    }
                } else if (zipEntry.isDirectory()) {
                    log.debug("creating folder '"+zipEntry.getName()+"' in tempdir: "+tempDir.getAbsolutePath());

                    // mkdirs also returns false when the folder already exists, so a repeated
                    // directory entry logs an error without stopping the import.
                    File newFile = new File(tempDir,zipEntry.getName()); // create folder
                    if(!newFile.mkdirs())
                        log.error("Error creating folder for zipefile: "+zipEntry.getName());
                } else {
                    // Splits on either slash style. "A/style.css" gives ["A","style.css"] and is
                    // copied to tempDir/A/style.css. Any parts after the second are ignored, and a
                    // one-part name such as "notes.txt" gets no file and is skipped by the check
                    // below.
                    String[] path = zipEntry.getName().split("[/\\\\]");
                    File uploadedFile = null;
                    // we're looking for a two part path here, staying inside the temp dir
                    if(path.length>1 && !"..".equals(path[0]) && !"..".equals(path[1])) {
                        File layoutDir = new File(tempDir,path[0]);
                        if(!layoutDir.exists()) {
                            if(!layoutDir.mkdirs())
                                // create if required
                                log.error("Unable to create layout resource cache folder");
                        }
                        uploadedFile = new File(layoutDir,path[1]);

                        if(!uploadedFile.exists()) {
                            if(!uploadedFile.createNewFile())
                                log.error("Error creating new file: "+zipEntry.getName());
                        }
                    }

                    if(uploadedFile==null) {
                        log.error("Error creating temp file: "+zipEntry.getName());
                        continue;
                    }
                    log.debug("creating temporary file: "+uploadedFile.getAbsolutePath());

                    // Opening a FileOutputStream truncates any existing file, so a repeated entry
                    // name keeps only the last copy.
                    FileChannel destinationChannel = new FileOutputStream(uploadedFile).getChannel();

                    ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
                    byte[] bufferArray = buffer.array();

                    int lim;

                    try {
                    while(true) {
                      // The bytes are read straight into the backing array. flip then limit(lim)
                      // sets the buffer to position 0 with limit lim, so after reading 300 bytes
                      // the channel is given exactly those 300.
                      buffer.clear();
                      lim = zipInputStream.read(bufferArray);
                      // At the end of the entry, the file is recorded under its entry name for the
                      // second pass. An IOException ends the whole loop, but files recorded before
                      // it still go through the second pass.
                      if(lim==-1) {
                          destinationChannel.close();
                          zipInputStream.closeEntry();

                          // record this file
                          importedFiles.put(zipEntry.getName(), uploadedFile);
                          break;
                      } else {
                          buffer.flip();
                          buffer.limit(lim);
                          destinationChannel.write(buffer);
                      }
                    }
                    } finally {
                        // Closing the channel a second time after the end-of-entry close has no
                        // effect.
                        destinationChannel.close();
                    }
                }
            }
        } catch (IOException e) {
            log.error("error extracting zip file: "+e.getMessage());
            addActionError("error extracting zip file: "+e.getMessage());
        } finally {
            try {
                // The zip stream is closed whether extraction finished or failed.
                zipInputStream.close();
            } catch (IOException e) {
                log.error("error closing zip file: "+e.getMessage());
                addActionError("error closing zip file: "+e.getMessage());
            }
        }
        log.debug("importing temporary files into builder cache");

        Iterator iterator = importedFiles.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            File importFile = (File)entry.getValue();
            
            log.debug("processing: "+entry.getKey());

            // The entry name is split the same way as in the first pass, giving the layout id and
            // the resource file name.
            String[] path = ((String)entry.getKey()).split("[/\\\\]");

            if(path.length>1) { // sanity check
                String layoutId = path[0];
                String filename = path[1];
                /*
                 * only accept resources that the layoutManager already
                 * knows about, so a wrong filename in a backup file
                 * cannot overwrite unrelated resources.
                 */
                Layout layout = layoutManager.getLayout(layoutId); // shouldn't need to flatten this layout
                /*
                 * convert into layout resource.
                 */
                if(layout!=null && layout.getResources()!=null) {
                    LayoutResource layoutResource = (LayoutResource)layout.getResources().get(filename);
                    if(layoutResource!=null) {
                        // The content type comes from the stored layout's resource entry, not from
                        // the zip.
                        builderResourceManager.setResource(layoutId, filename, importFile, layoutResource.getContentType(), null);
                    }
                }
            }

            // delete temporary files
            if(importFile.delete()) {
                log.debug("deleted temporary file: "+importFile.getAbsolutePath());
            } else {
                log.warn("failed to delete temporary file: "+importFile.getAbsolutePath());
            }
        }
    }

    /**
     * Requires a logged-in administrator, like the download. A request that is not multipart
     * returns "input", so the page is shown again.
     */
    public String doUploadBackup() {
        User user = getRemoteUser();
        if(user == null) {
            addActionError("You must be logged in to access this functionality");
            log.debug("You must be logged in to access this functionality");
            return "error";
        } else if (!(builderPermissionManager.isConfluenceAdministrator(user))) {
            addActionError("Insufficient Priveledges");
            log.debug("Insufficient Priveledges");
            return "error";
        } else { // do our bit
            /*
             * Check we have a multipart request
             */
            HttpServletRequest req = ServletActionContext.getRequest();
            if(req instanceof MultiPartRequestWrapper) {
                MultiPartRequestWrapper multiPartRequest = (MultiPartRequestWrapper)req;
                log.debug("Multipart request");
                /*
                 * Check we have correctly named file
                 */
                File[] files = multiPartRequest.getFiles(UPLOADED_DATA);
                // Only the first file under the field is used.
                if(files!=null && files.length!=0) {
                    if(files[0]==null) {
                        addActionError("Unable to locate file data");
                        log.debug("Unable to locate file data");
                        return "error";
                    }
                    File uploadedFile = files[0];

                    // The import path is chosen from the content type the client sent, compared
                    // case-insensitively. "text/xml" goes to importXmlFile, the three zip types go
                    // to importZipFile, and anything else is an error.
                    String contentType = multiPartRequest.getContentTypes(UPLOADED_DATA)[0];
                    log.debug("Found mime type:"+contentType);

                    if(contentType.equalsIgnoreCase("text/xml")) {
                        log.debug("Importing xml file");
                        importXmlFile(uploadedFile);
                    } else if (contentType.equalsIgnoreCase("application/x-zip")||
                            contentType.equalsIgnoreCase("application/zip")||
                            contentType.equalsIgnoreCase("application/x-zip-compressed")) {
                        log.debug("Importing zip file");
                        importZipFile(uploadedFile);
                    } else {
                        log.debug("unable to recognise uploaded file type: "+contentType);
                        addActionError("unable to recognise uploaded file type: "+contentType);
                    }
                    log.debug("Dumping caches");
                    // The CSS and text caches are cleared whenever a file was found, even if the
                    // import failed or the type was not recognised, so cached output can't outlive
                    // restored resources.
                    CssCacheManager.getInstance().clearCaches();
                    TextResourceCacheManager.getInstance().clearCaches();
                } else {
                    addActionError("Unable to find file in request");
                    log.debug("Unable to find file in request");
                    return "error";
                }
            } else {
                log.debug("Not a Multipart request");
                return "input";
            }

            // Any error from an import step makes the result "error". Whatever was imported before
            // that error stays in place.
            if(hasActionErrors())
                return "error";

            // everything went ok
            return "success";
        }
    }

    public void setUploadedData(String uploadedData) {
        this.uploadedData = uploadedData;
    }

    public void setMerge(Boolean merge) {
        this.merge = merge;
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public void setAliases(Boolean aliases) {
        this.aliases = aliases;
    }

    public void setTemplates(Boolean templates) {
        this.templates = templates;
    }

    public void setUsermacros(Boolean usermacros) {
        this.usermacros = usermacros;
    }

    /**
     * Null until a download has built a file name.
     */
    public String getBackupOutput() {
        return backupOutput;
    }
    
    /**
     * Uses the same administrator check as the two action methods.
     */
    public boolean isPermitted() {
        return builderPermissionManager.isConfluenceAdministrator(getRemoteUser());
    }
}
