// A stand-in for the unpick library.
package daomephsta.unpick.api.classresolvers;

import org.objectweb.asm.tree.ClassNode;

public interface IClassResolver
{
	ClassNode resolveClass(String internalName);
}
