/*
 * Describes an annotation by its type, value arguments, source element and class name, and holds a
 * helper that resolves that class name through the descriptor utilities.
 */
package app.reflect.annotation;

import descriptors.ClassDescriptor;
import descriptors.SourceElement;

import errors.ClassChecks;

import java.util.Map;

import names.ClassName;

import resolve.DescriptorUtils;

import types.Type;

public interface AnnotationDescriptor
{
	Type getType();

	Map getValueArguments();

	SourceElement getSource();

	ClassName getAnnotationClass();

	abstract class AnnotationDescriptorUtils {
		/**
		 * Returns null when the annotation has no class descriptor or when ClassChecks marks that
		 * class invalid; otherwise it returns the name of the class.
		 */
		public static ClassName findAnnotationClass(AnnotationDescriptor annotationDescriptor) {
			ClassDescriptor annotationClass = DescriptorUtils.classOf(annotationDescriptor);
			ClassName result = null;

			if (annotationClass != null) {
				if (ClassChecks.isInvalid(annotationClass)) {
					annotationClass = null;

				}
				if (annotationClass != null) {
					result = DescriptorUtils.nameOf(annotationClass);
				}

			}

			return result;
		}
	}
}
