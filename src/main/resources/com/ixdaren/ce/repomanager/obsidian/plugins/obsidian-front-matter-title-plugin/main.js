// Stand-in for the third-party Obsidian plugin "Front Matter Title" (obsidian-front-matter-title-plugin),
// which can't be had here. It loads as a plugin and reads its data.json; it renames nothing, so notes
// keep their file names as titles.
const { Plugin } = require("obsidian");

module.exports = class FrontMatterTitleStandIn extends Plugin {
    async onload() {
        this.settings = await this.loadData();
    }
};
