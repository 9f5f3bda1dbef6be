/*
 * A mutable holder for one security hotspot, filled through its setters and read back through
 * getters by the code that lays out hotspot breakdowns. Together the fields give where the hotspot
 * is (project, component file, code line, line link), what it is (key, message, type), how it is
 * grouped (category key and label) and how far it has been reviewed (status, priority,
 * resolution).
 */
package es.lornelio.api;

/**
 * One security hotspot as listed in a hotspots breakdown, with its category and review priority.
 */
public class SonarQubeHotspotsPerCategory {

    private String project;
    private String component;
    private String key;
    private String status;
    private String message;
    /**
     * A primitive int, so a hotspot whose line was never set reads as 0, not as null.
     */
    private int codeLine;
    private String categoryKey;
    private String category;
    private String priority;
    private String type;
    private String resolution;
    private String lineUrl;

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCodeLine() {
        return codeLine;
    }

    public void setCodeLine(int codeLine) {
        this.codeLine = codeLine;
    }

    /**
     * Kept apart from getCategory, so hotspots can be grouped by key while the category text is
     * shown.
     */
    public String getCategoryKey() {
        return categoryKey;
    }

    public void setCategoryKey(String categoryKey) {
        this.categoryKey = categoryKey;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * A string as set by the caller; nothing here checks it against a fixed set of priorities.
     */
    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setLineUrl(String lineUrl) {
        this.lineUrl = lineUrl;
    }
}
