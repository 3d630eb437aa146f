/*
 * Admin tab that reads and writes three global permission lists (manageLayouts, editAdvanced,
 * editCSS) through BuilderPermissionManager. doSubmit stores each list from a whitespace-separated
 * request string, and getGlobalPermission returns a stored list joined by single spaces, loading
 * the whole map once per action instance.
 */
package com.zaldaria.confluence.builder.themeadmin;

import com.zaldaria.confluence.builder.BuilderAdminAction;
import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.BuilderPermissionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class PermissionsAction extends BuilderAdminAction {
  /** The tab selected in the admin interface */
  public static final String TAB = "permissions";

  private BuilderPermissionManager builderPermissionManager;
  private String manageLayouts, editAdvanced, editCSS;
  private Map<String, List<String>> globalPermissions;
  
  public void setBuilderPermissionManager(BuilderPermissionManager builderPermissionManager) {
    this.builderPermissionManager = builderPermissionManager;
  }
  
  @Override
  public String getTab() {
    return TAB;
  }

  public String doSubmit() {
    setGlobalPermission("manageLayouts", manageLayouts);
    setGlobalPermission("editAdvanced", editAdvanced);
    setGlobalPermission("editCSS", editCSS);
    // INPUT redisplays the form after saving.
    return INPUT;
  }
  
  public void fetchGlobalPermissions() {
    // Loaded only on first use and then reused for every later lookup on this action.
    if (globalPermissions == null) {
      globalPermissions = builderPermissionManager.getGlobalPermissions();
    }
  }
  
  public String getGlobalPermission(String type) {
    fetchGlobalPermissions();
    List<String> permissionList = globalPermissions.get(type);
    // An unknown type yields an empty string, so the form shows a blank field.
    return permissionList == null ? "" : StringUtils.join(permissionList, ' ');
  }

  private void setGlobalPermission(String type, String perms) {
    ArrayList<String> list = new ArrayList<String>();
    // A blank value stores an empty list; otherwise StringUtils.split splits on whitespace, so "a
    // b" gives [a, b].
    if (StringUtils.isNotBlank(perms)) {
      Collections.addAll(list, StringUtils.split(perms));
    }
    try {
      builderPermissionManager.setGlobalPermission(type, list);
    } catch (BuilderException e) {
      e.printStackTrace();
      addFieldError(type, "Failed to set permission list");
    }
  }
  
  public void setManageLayouts(String manageLayouts) {
    this.manageLayouts = manageLayouts;
  }
  
  public void setEditAdvanced(String editAdvanced) {
    this.editAdvanced = editAdvanced;
  }

  public void setEditCSS(String editCSS) {
    this.editCSS = editCSS;
  }
}
