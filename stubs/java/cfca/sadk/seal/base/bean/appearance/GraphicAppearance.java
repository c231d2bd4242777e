package cfca.sadk.seal.base.bean.appearance;

/*
 * STAND-IN for CFCA SADK's picture seal appearance.
 */
public class GraphicAppearance extends AbstractAppearance {
}
