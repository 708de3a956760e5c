// Stand-in for the gateway host: the JavaScript modules and navigation pages that modules add to the gateway's web UI.
package com.garvozo.ignition.gateway.web;

import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class WebResourceManager {
    private final List<SystemJsModule> jsModules = new CopyOnWriteArrayList<>();
    private final List<Page> pages = new CopyOnWriteArrayList<>();

    public List<SystemJsModule> getSystemJsModuleRegistry() { return jsModules; }

    public List<Page> getPages() { return pages; }

    public WebResourceManager getNavigationModel() { return this; }

    public Section getServices() { return new Section("services"); }

    /** Drops what a module added, as the gateway does when the module shuts down. */
    public void removeModule(String moduleId) {
        jsModules.removeIf(m -> m.moduleId().equals(moduleId));
        pages.removeIf(p -> p.module().moduleId().equals(moduleId));
    }

    public record Page(String section, String category, String title, int position, String path, String exportName, SystemJsModule module) { }

    public class Section {
        private final String name;

        Section(String name) { this.name = name; }

        public void addCategory(String category, Consumer<Category> build) { build.accept(new Category(name, category)); }
    }

    public class Category {
        private final String section;
        private final String name;

        Category(String section, String name) {
            this.section = section;
            this.name = name;
        }

        public void addPage(String title, Consumer<PageBuilder> build) { build.accept(new PageBuilder(this, title)); }
    }

    public class PageBuilder {
        private final Category category;
        private final String title;
        private int position;

        PageBuilder(Category category, String title) {
            this.category = category;
            this.title = title;
        }

        public PageBuilder position(int position) {
            this.position = position;
            return this;
        }

        public void mount(String path, String exportName, SystemJsModule module) {
            pages.add(new Page(category.section, category.name, title, position, path, exportName, module));
        }
    }
}
