// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager: no templates.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
