package games.my.mrgs;

/**
 * Settings of an SDK module, passed in the module list of MRGService.service.
 */
public interface MRGSModuleParams {
    MRGSModuleParams copy();
}
