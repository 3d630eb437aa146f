package com.zaldaria.confluence.forums.dao.ao.builder;

import com.zaldaria.confluence.forums.ForumConstants;
import com.zaldaria.confluence.forums.dao.ao.entity.ActivityScoreConfig;
import com.zaldaria.confluence.forums.dao.ao.entity.ForumConfigEntity;

/**
 * Mutable builder for activity score config. Each with-method changes this instance and returns
 * it, so a chain of calls works on one object.
 */
public class ActivityScoreConfigBuilder extends AbstractEntityBuilder {

    /**
     * Shared template of default values. It is never returned directly, so no caller can change
     * the defaults.
     */
    private static final ActivityScoreConfigBuilder GLOBAL_DEFAULT =
            ActivityScoreConfigBuilder.globalActivityScoreBuilder()
                    .withEditMultiplier(ForumConstants.ForumConfigDefaults.EDIT_MULTIPLIER)
                    .withCommentMultiplier(ForumConstants.ForumConfigDefaults.COMMENT_MULTIPLIER)
                    .withAttachmentMultiplier(ForumConstants.ForumConfigDefaults.ATTACHMENT_MULTIPLIER)
                    .withContentAge(ForumConstants.ForumConfigDefaults.CONTENT_AGE);

    private int editMultiplier;
    private int commentMultiplier;
    private int attachmentMultiplier;
    private ActivityScoreConfig.ContentAge contentAge;

    /**
     * Private so that instances come only from the static factories, which always set the scope
     * and space key together.
     */
    private ActivityScoreConfigBuilder(ForumConfigEntity.Scope scope, String spaceKey) {
        super(scope, spaceKey);
    }

    /**
     * Creates the default global activity score builder
     *
     * @return The activity score builder
     */
    public static ActivityScoreConfigBuilder defaultGlobalActivityScoreBuilder() {
        // Copies the defaults into a fresh global builder, so changes to the result leave
        // GLOBAL_DEFAULT untouched.
        return copy(globalActivityScoreBuilder(), GLOBAL_DEFAULT);
    }

    /**
     * Creates an empty global activity score builder
     *
     * @return The activity score builder
     */
    public static ActivityScoreConfigBuilder globalActivityScoreBuilder() {
        return new ActivityScoreConfigBuilder(ForumConfigEntity.Scope.GLOBAL, null);
    }

    /**
     * Creates an empty space activity score builder
     *
     * @param spaceKey The space key
     * @return The activity score builder
     */
    public static ActivityScoreConfigBuilder spaceActivityScoreBuilder(String spaceKey) {
        return new ActivityScoreConfigBuilder(ForumConfigEntity.Scope.SPACE, spaceKey);
    }

    /**
     * Creates a global activity score builder from a config.
     *
     * @param activityScoreConfig If null, a new builder will be returned otherwise a copy will be made
     *
     * @return The activity score builder
     */
    public static ActivityScoreConfigBuilder globalActivityScoreBuilderFrom(ActivityScoreConfig activityScoreConfig) {
        return activityScoreConfig == null
                ? globalActivityScoreBuilder()
                : builder(ForumConfigEntity.Scope.GLOBAL, activityScoreConfig);
    }

    /**
     * Creates a space activity score builder from a config.
     *
     * @param activityScoreConfig If null, a new global builder will be returned otherwise a copy will be made
     *
     * @return The activity score builder
     */
    public static ActivityScoreConfigBuilder spaceActivityScoreBuilderFrom(ActivityScoreConfig activityScoreConfig) {
        return activityScoreConfig == null
                ? globalActivityScoreBuilder()
                : builder(ForumConfigEntity.Scope.SPACE, activityScoreConfig);
    }

    /**
     * Creates an activity score builder.
     *
     * @param scope               The scope
     * @param activityScoreConfig The activity score config to copy from
     *
     * @return The builder
     */
    private static ActivityScoreConfigBuilder builder(ForumConfigEntity.Scope scope,
                                                      ActivityScoreConfig activityScoreConfig) {
        // Only SPACE scope keeps the config's space key. A GLOBAL builder gets null even if the
        // config carried a key.
        final String spaceKey = ForumConfigEntity.Scope.SPACE.equals(scope) ? activityScoreConfig.getSpaceKey() : null;
        final ActivityScoreConfigBuilder builder =
                new ActivityScoreConfigBuilder(scope, spaceKey);
        return copy(builder, activityScoreConfig);
    }

    /**
     * Copy the activity score values to a new builder.
     *
     * @param to   The builder to copy to
     * @param from The builder to copy from
     *
     * @return The builder
     */
    private static ActivityScoreConfigBuilder copy(ActivityScoreConfigBuilder to, ActivityScoreConfigBuilder from) {
        // Overwrites all four values, including a null content age. A new field must be added here
        // and in the other copy overload. Otherwise toGlobal, toSpace and the defaults will
        // silently drop it.
        return to.withEditMultiplier(from.getEditMultiplier())
                .withCommentMultiplier(from.getCommentMultiplier())
                .withAttachmentMultiplier(from.getAttachmentMultiplier())
                .withContentAge(from.getContentAge());
    }

    /**
     * Copy the activity score values to a new builder.
     *
     * @param to   The builder to copy to
     * @param from The config to copy from
     *
     * @return The builder
     */
    private static ActivityScoreConfigBuilder copy(ActivityScoreConfigBuilder to, ActivityScoreConfig from) {
        // Same field list as the builder-to-builder copy. Keep the two in step.
        return to.withEditMultiplier(from.getEditMultiplier())
                .withCommentMultiplier(from.getCommentMultiplier())
                .withAttachmentMultiplier(from.getAttachmentMultiplier())
                .withContentAge(from.getContentAge());
    }

    public int getEditMultiplier() {
        return editMultiplier;
    }

    public ActivityScoreConfigBuilder withEditMultiplier(int editMultiplier) {
        this.editMultiplier = editMultiplier;
        return this;
    }

    public int getCommentMultiplier() {
        return commentMultiplier;
    }

    public ActivityScoreConfigBuilder withCommentMultiplier(int commentMultiplier) {
        this.commentMultiplier = commentMultiplier;
        return this;
    }

    public int getAttachmentMultiplier() {
        return attachmentMultiplier;
    }

    public ActivityScoreConfigBuilder withAttachmentMultiplier(int attachmentMultiplier) {
        this.attachmentMultiplier = attachmentMultiplier;
        return this;
    }

    public ActivityScoreConfig.ContentAge getContentAge() {
        return contentAge;
    }

    public ActivityScoreConfigBuilder withContentAge(ActivityScoreConfig.ContentAge contentAge) {
        this.contentAge = contentAge;
        return this;
    }

    /**
     * Returns a new global builder with these values and a null space key. This builder itself is
     * not changed.
     */
    public ActivityScoreConfigBuilder toGlobal() {
        return copy(globalActivityScoreBuilder(), this);
    }

    /**
     * Returns a new space builder for the given key with these values. This builder itself is not
     * changed.
     */
    public ActivityScoreConfigBuilder toSpace(String spaceKey) {
        return copy(spaceActivityScoreBuilder(spaceKey), this);
    }
}
