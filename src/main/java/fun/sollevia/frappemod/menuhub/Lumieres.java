/*
 * Once every 20 calls with a loaded level and player, tick scans ItemDisplay entities within 192
 * blocks whose light probe sits inside a solid-render block. For each one, it reads sky and block
 * light from the first non-solid block up to 8 above and writes the packed value into Display's
 * brightness-override data. The field key is obtained once by reflection. The set corriges records
 * the entities this code has adjusted, so their overrides keep being updated while overrides from
 * elsewhere are left alone. journal logs the state of up to 60 displays within 96 blocks.
 */
package fun.sollevia.frappemod.menuhub;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;

/**
 * Corrige la lumière des {@code ItemDisplay} proches du joueur dont la sonde
 * d'éclairage tombe dans un bloc plein : la lumière du premier dégagement
 * au-dessus est imposée via {@code DATA_BRIGHTNESS_OVERRIDE_ID}
 * ({@code -1} = sonde normale, sinon ciel et bloc empaquetés).
 */
final class Lumieres {

    private Lumieres() {}

    /** Clé de la donnée « lumière imposée », lue par réflexion. */
    private static EntityDataAccessor<Integer> cle;
    /**
     * The lookup is attempted only once. After a failure cle stays null for good, and tick then
     * returns early on every call.
     */
    private static boolean essaye;

    private static EntityDataAccessor<Integer> cle() {
        if (essaye) return cle;
        essaye = true;
        try {
            Field f = Display.class.getDeclaredField("DATA_BRIGHTNESS_OVERRIDE_ID");
            f.setAccessible(true);
            @SuppressWarnings("unchecked")
            EntityDataAccessor<Integer> c = (EntityDataAccessor<Integer>) f.get(null);
            cle = c;
        } catch (ReflectiveOperationException | RuntimeException e) {
            MenuHub.LOG.warn("[sollevia-menu] lumieres : {}", e.toString());
        }
        return cle;
    }

    /**
     * Holds the entity ids whose override this code set. Entries are removed by oublier, when the
     * entity is no longer in the level, or when its probe has left the solid block.
     */
    private static final Set<Integer> corriges = new HashSet<>();
    /**
     * Counts tick calls, but only those with a level and a player, because the check
     * short-circuits; a pass runs when it reaches a multiple of 20.
     */
    private static int images;
    /** Diagnostic : objets vus / corrigés à la dernière passe. */
    static int vus, nCorriges;

    static void tick(Minecraft client) {
        if (client.level == null || client.player == null || ++images % 20 != 0) return;
        EntityDataAccessor<Integer> c = cle();
        if (c == null) return;
        corriges.removeIf(id -> client.level.getEntity(id) == null);
        vus = 0;
        for (Entity e : client.level.entitiesForRendering()) {
            if (!(e instanceof Display.ItemDisplay d)) continue;
            // Distance is compared squared: 192 blocks gives 36864.
            if (e.distanceToSqr(client.player) > 192 * 192.0) continue;
            vus++;
            int impose = d.getEntityData().get(c);
            // Une lumière imposée par un autre que nous reste telle quelle.
            if (impose != -1 && !corriges.contains(d.getId())) continue;
            // La sonde à sa hauteur : seule une sonde dans un bloc plein est corrigée.
            BlockPos ou = BlockPos.containing(d.getLightProbePosition(1f));
            if (!client.level.getBlockState(ou).isSolidRender()) {
                if (corriges.remove(d.getId())) d.getEntityData().set(c, -1);
                continue;
            }
            // Une sonde avalée par un bloc plein ne voit rien : on cherche le
            // plus proche dégagement au-dessus (8 blocs au plus).
            BlockPos sonde = ou;
            // Climbs at most 8 blocks. If all of them are solid, the light is read 8 blocks up
            // even though that block may still be solid.
            for (int k = 0; k < 8 && client.level.getBlockState(sonde).isSolidRender(); k++) {
                sonde = sonde.above();
            }
            // Lumières ciel et bloc empaquetées : ciel << 20, bloc << 4.
            int octets = (client.level.getBrightness(LightLayer.SKY, sonde) << 20)
                       | (client.level.getBrightness(LightLayer.BLOCK, sonde) << 4);
            // Writing only on a change avoids resending unchanged entity data. Recording the id
            // afterwards lets later passes recognise this non −1 value as our own.
            if (impose != octets) d.getEntityData().set(c, octets);
            corriges.add(d.getId());
        }
        nCorriges = corriges.size();
    }

    /** Oublie les objets corrigés : chacun repassera par la sonde. */
    static void oublier() {
        corriges.clear();
    }

    /**
     * Journal de l'état des objets proches (60 au plus) : ce que la sonde lit,
     * la lumière imposée et si l'objet a été corrigé.
     */
    static void journal(Minecraft client) {
        if (client.level == null || client.player == null) return;
        EntityDataAccessor<Integer> c = cle();
        int nb = 0;
        for (Entity e : client.level.entitiesForRendering()) {
            if (!(e instanceof Display.ItemDisplay d)) continue;
            // The journal uses a 96-block radius, half of tick's.
            if (e.distanceToSqr(client.player) > 96 * 96.0) continue;
            // Guards against a null slot by falling back to an empty stack, so the item and model
            // lookups below always have a stack.
            ItemStack pile = d.getSlot(0) == null ? ItemStack.EMPTY : d.getSlot(0).get();
            Identifier modele = pile.get(DataComponents.ITEM_MODEL);
            BlockPos ou = BlockPos.containing(d.getLightProbePosition(1f));
            MenuHub.LOG.info("[sollevia-menu-lumiere] {} {} pos={},{},{} bloc={} ciel={} lampe={} impose={} corrige={}",
                pile.getItem(), modele, ou.getX(), ou.getY(), ou.getZ(),
                client.level.getBlockState(ou).getBlock(),
                client.level.getBrightness(LightLayer.SKY, ou),
                client.level.getBrightness(LightLayer.BLOCK, ou),
                c == null ? "?" : d.getEntityData().get(c),
                corriges.contains(d.getId()));
            // Logging stops after 60 entries, so nb is capped at 60.
            if (++nb >= 60) break;
        }
        // The corrected count comes from the most recent tick pass, not from this scan.
        MenuHub.LOG.info("[sollevia-menu-lumiere] fin : {} objets proches, {} corriges", nb, nCorriges);
    }
}
